// Stand-in for the app's backend: the in-memory state behind BackendServer (accounts, tokens, SMS
// codes, recharge grades, orders, expenses records, nodes and their Clash subscription, notices,
// activities, connection reports, log-upload credentials and the object store) and one handler per
// path that HttpApi calls. Answers are computed from that state; the codes are those the screens check.
package com.galdalio.clash.backend

import com.galdalio.clash.backend.BackendServer.Reply
import com.galdalio.clash.backend.BackendServer.Req
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

internal class Backend(private val srv: BackendServer) {

    class User(val id: Int, var account: String, var password: String) {
        val createdAt = System.currentTimeMillis()
        var phone: String? = null
        var email: String? = null
        /** Membership end (ms). A new account has no paid time: it starts expired. */
        var expireAt = createdAt
        /** Login session token; a new login replaces it. */
        var phToken: String? = null
        /** The subscription token (the login answer's vpnToken); renewed with the password. */
        var vpnToken: String? = null
        var signDays = mutableSetOf<String>()
        var lastHeartbeat: Map<String, String> = emptyMap()
        val names get() = listOfNotNull(account, phone, email).map { it.lowercase() }
        val expired get() = expireAt <= System.currentTimeMillis()
    }

    class Sms(val code: String, val at: Long)
    class Grade(val id: Int, val amount: String, val days: Int, val giftDay: Int, val originalPrice: String)
    class Order(val id: Int, val no: String, val user: User, val grade: Grade) {
        var payType = "1"
        var payModel = 0
        var paidAt = 0L
        var validity = 0L
    }
    class Node(val id: Int, val name: String, val country: String, val server: String, val port: Int)
    class Session(val id: Int, val user: User, val startedAt: Long) {
        var lastUp = startedAt
        var stoppedAt = 0L
    }
    class Credentials(val keyId: String, val secret: String, val token: String, val until: Long)

    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private var nextUserId = 10001
    internal val smsCodes = mutableMapOf<String, Sms>()
    private val orders = linkedMapOf<String, Order>()
    private val sessions = mutableMapOf<Int, Session>()
    private val credentials = mutableMapOf<String, Credentials>()
    internal val objects = linkedMapOf<String, ByteArray>()
    internal var latestVersion = 1060
    internal var minVersion = 0
    internal var releaseNotes = true

    private val grades = listOf(
        Grade(1, "15.00", 30, 0, "20.00"), Grade(2, "40.00", 90, 7, "60.00"),
        Grade(3, "75.00", 180, 15, "120.00"), Grade(4, "138.00", 365, 30, "240.00"))
    private val firstPayGiftDays = 3
    private val payTypes = listOf(
        payType(1, 1000, "Alipay", 1, "alipay_app", 1, 0),
        payType(2, 0, "WeChat Pay (web)", 2, "wechat_h5", 2, 1),
        payType(3, 7, "Card (Stripe)", 1, "stripe_card", 3, 2),
        payType(4, 7, "WeChat Pay (Stripe)", 2, "stripe_wechat", 4, 3))
    private val nodes = listOf(
        Node(1, "Hong Kong 01", "HK", "hk-01.node.example", 443), Node(2, "Hong Kong 02", "HK", "hk-02.node.example", 443),
        Node(3, "Japan 01", "JP", "jp-01.node.example", 443), Node(4, "Singapore 01", "SG", "sg-01.node.example", 443),
        Node(5, "United States 01", "US", "us-01.node.example", 443), Node(6, "Taiwan 01", "TW", "tw-01.node.example", 443))
    /** channelId -> (countryFlag, screenshotFlag) */
    private val channels = mapOf("2220" to (true to false))
    private val notices = listOf(
        mapOf("id" to 1, "actType" to "Home", "title" to "Welcome", "content" to "Thanks for using the app. Renew in Recharge before your membership ends."),
        mapOf("id" to 2, "actType" to "Running", "title" to "Connected", "content" to "Pick the node nearest to you for the best speed."))
    private val activities = listOf(
        Triple("Invite friends", "Share your invitation command with your friends.", "activity/invite"),
        Triple("First recharge gift", "Your first recharge adds $firstPayGiftDays extra days.", "activity/first-recharge"),
        Triple("Yearly plan", "The 365-day plan includes 30 gift days.", "activity/yearly"))

    private fun payType(id: Int, model: Int, channel: String, type: Int, param: String, order: Int, sort: Int) = mapOf(
        "id" to id, "templateId" to 1, "payModel" to model, "payChannel" to channel, "payType" to type,
        "payParam" to param, "payOrder" to order, "sort" to sort)

    // ------------------------------------------------------------------ accounts

    fun findUser(name: String?): User? = name?.lowercase()?.let { n -> users.firstOrNull { n in it.names } }

    fun newUser(account: String, password: String): User =
        User(nextUserId++, account, password).also { it.vpnToken = hex(16); users += it }

    fun state(account: String): Map<String, Any?>? = findUser(account)?.let { u ->
        val own = sessions.values.filter { it.user == u }.sortedBy { it.id }
        mapOf("userId" to u.id.toString(), "expireAt" to u.expireAt, "phone" to u.phone, "email" to u.email,
            "orders" to orders.values.filter { it.user == u }.associate { it.no to (it.paidAt != 0L) },
            "openConnections" to own.filter { it.stoppedAt == 0L }.map { it.id },
            "closedConnections" to own.filter { it.stoppedAt != 0L }.map { it.id },
            "signDays" to u.signDays.size, "lastHeartbeat" to u.lastHeartbeat)
    }

    fun revokeTokens(u: User) {
        u.phToken = null
    }

    private fun setPassword(u: User, password: String) {
        u.password = password
        u.phToken = null
        u.vpnToken = hex(16)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** The user a request speaks for: its phToken must be the user's current one, and a phoneNumber it
     *  names must be one of that user's names. */
    private fun auth(r: Req): User? {
        val token = r.p("phToken").ifEmpty { return null }
        val u = users.firstOrNull { it.phToken == token } ?: return null
        val name = r.p("phoneNumber")
        return if (name.isEmpty() || name.lowercase() in u.names) u else null
    }

    private fun isPhone(s: String) = Regex("1\\d{10}").matches(s)
    private fun isEmail(s: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(s)

    private fun sendCode(to: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        smsCodes[to.lowercase()] = Sms(code, System.currentTimeMillis())
        println("[backend stand-in] verification code for $to: $code")
        return code
    }

    /** A code is good once, for ten minutes. */
    private fun takeCode(to: String, code: String): Boolean {
        val sms = smsCodes[to.lowercase()] ?: return false
        if (sms.code != code.trim() || System.currentTimeMillis() - sms.at > 10 * 60_000) return false
        smsCodes.remove(to.lowercase())
        return true
    }

    private fun date(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))

    // ------------------------------------------------------------------ orders

    fun payOrder(no: String): Boolean {
        val o = orders[no] ?: return false
        if (o.paidAt != 0L) return true
        val first = orders.values.none { it.user == o.user && it.paidAt != 0L }
        val days = o.grade.days + o.grade.giftDay + (if (first) firstPayGiftDays else 0)
        o.paidAt = System.currentTimeMillis()
        o.user.expireAt = maxOf(o.user.expireAt, o.paidAt) + days * 86_400_000L
        o.validity = o.user.expireAt
        return true
    }

    private fun newOrder(u: User, g: Grade): Order {
        val no = SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + (1000 + random.nextInt(9000)) + u.id
        return Order(orders.size + 1, no, u, g).also { orders[no] = it }
    }

    /**
     * The app_format string carries only app_id, method, out_trade_no, total_amount and subject,
     * with no sign, sign_type, charset, timestamp, version or biz_content. The Alipay app SDK
     * rejects an order string without a valid signature, so this order cannot be paid through
     * Alipay.
     */
    private fun trade(o: Order) = mapOf(
        "id" to o.id, "payUrl" to "${srv.baseUrl}pay/${o.no}", "payType" to payTypes, "totalFee" to o.grade.amount,
        "outTradeNo" to o.no, "rechargeDays" to o.grade.days.toString(), "userId" to o.user.id.toString(),
        "payModel" to o.payModel,
        "app_format" to if (o.payModel == 1000) "app_id=2021000000000000&method=alipay.trade.app.pay&out_trade_no=${o.no}" +
            "&total_amount=${o.grade.amount}&subject=VIP%20${o.grade.days}%20days" else null)

    /** As PayRsp: "1000" once paid. */
    private fun payStatus(o: Order?) = when {
        o == null -> mapOf("code" to "1010", "message" to "no such order")
        o.paidAt != 0L -> mapOf("code" to "1000", "message" to "paid", "data" to trade(o))
        else -> mapOf("code" to "1012", "message" to "unpaid", "data" to trade(o))
    }

    private fun record(o: Order) = mapOf(
        "rechargeDays" to o.grade.days.toString(), "rechargeMins" to o.grade.days * 1440, "orderNumber" to o.no,
        "payType" to o.payType, "rechargeDate" to date(o.paidAt), "rechargeValidity" to date(o.validity),
        "actuallyPaid" to o.grade.amount)

    // ------------------------------------------------------------------ nodes and subscription

    private fun uuid(u: User, n: Node) = UUID.nameUUIDFromBytes("${u.id}:${n.id}".toByteArray()).toString()

    private fun proxy(u: User, n: Node) = linkedMapOf<String, Any>(
        "name" to n.name, "type" to "vmess", "server" to n.server, "port" to n.port, "uuid" to uuid(u, n),
        "alterId" to 0, "cipher" to "auto", "tls" to true, "servername" to n.server, "udp" to true)

    /** The user's Clash config: the nodes as proxies, one group per country, an automatic group and the
     *  selector the rules go through. */
    fun clashYaml(u: User): String {
        val countries = nodes.groupBy { it.country }
        val groups = mutableListOf<Map<String, Any>>(
            linkedMapOf("name" to "Proxy", "type" to "select", "proxies" to listOf("Auto") + countries.keys + nodes.map { it.name }),
            linkedMapOf("name" to "Auto", "type" to "url-test", "proxies" to nodes.map { it.name },
                "url" to "http://www.gstatic.com/generate_204", "interval" to 300))
        countries.forEach { (c, ns) -> groups += linkedMapOf("name" to c, "type" to "select", "proxies" to ns.map { it.name }) }
        val config = linkedMapOf(
            "mixed-port" to 7890, "allow-lan" to false, "mode" to "rule", "log-level" to "info",
            "proxies" to nodes.map { proxy(u, it) }, "proxy-groups" to groups,
            "rules" to listOf("DOMAIN-SUFFIX,local,DIRECT", "IP-CIDR,127.0.0.0/8,DIRECT", "GEOIP,CN,DIRECT", "MATCH,Proxy"))
        val options = org.yaml.snakeyaml.DumperOptions().apply { defaultFlowStyle = org.yaml.snakeyaml.DumperOptions.FlowStyle.BLOCK }
        return org.yaml.snakeyaml.Yaml(options).dump(config)
    }

    private fun subscription(token: String): Reply {
        val u = users.firstOrNull { it.vpnToken != null && it.vpnToken == token }
            ?: return srv.text("unknown subscription token", status = 403)
        if (u.expired) return srv.text("membership expired", status = 403)
        return Reply(200, "text/yaml; charset=utf-8", clashYaml(u).toByteArray(), mapOf(
            "subscription-userinfo" to "upload=0; download=0; total=0; expire=${u.expireAt / 1000}",
            "profile-update-interval" to "24", "Content-Disposition" to "attachment; filename=clash.yaml"))
    }

    // ------------------------------------------------------------------ object store (the log upload)

    /** PUT as the OSS client sends it: STS credentials from uploadParameters, path-style
     *  (/bucket/key) or bucket-in-host. */
    private fun putObject(r: Req): Reply {
        // Only the access key id before the colon and the x-oss-security-token header are checked
        // here. The signature after the colon is ignored, and so are the date and the bucket name.
        // Alibaba Cloud OSS recomputes that signature and answers SignatureDoesNotMatch when it
        // differs.
        val keyId = r.headers["authorization"].orEmpty().removePrefix("OSS ").substringBefore(':')
        val c = credentials[keyId]
        if (c == null || c.until < System.currentTimeMillis() || r.headers["x-oss-security-token"] != c.token)
            return Reply(403, "application/xml", "<Error><Code>InvalidAccessKeyId</Code></Error>".toByteArray())
        val host = r.headers["host"].orEmpty().substringBefore(':')
        val bucket = host.substringBefore('.', "").takeIf { it.isNotEmpty() && !host[0].isDigit() && host != "localhost" }
        objects[listOfNotNull(bucket, r.path).joinToString("/")] = r.body
        val md5 = MessageDigest.getInstance("MD5").digest(r.body).joinToString("") { "%02X".format(it) }
        return Reply(200, "application/xml", ByteArray(0), mapOf("ETag" to "\"$md5\"", "x-oss-request-id" to hex(12)))
    }

    // ------------------------------------------------------------------ files

    private fun png(color: Color): Reply {
        val img = BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { this.color = color; fillRect(0, 0, 360, 640); dispose() }
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return Reply(200, "image/png", out.toByteArray())
    }

    /** A small APK (a zip) of the published release. */
    private fun apk(version: Int): Reply {
        val out = ByteArrayOutputStream()
        // The zip holds only assets/version.txt, with no AndroidManifest.xml, classes or
        // signature. Android's package installer refuses such a file as an invalid package, so a
        // download from this route cannot be installed.
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("assets/version.txt"))
            it.write("com.pelvarel.vpn $version\n".toByteArray())
            it.closeEntry()
        }
        return Reply(200, "application/vnd.android.package-archive", out.toByteArray())
    }

    private fun page(title: String, text: String) =
        srv.text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h2>$title</h2><p>$text</p></body></html>", "text/html; charset=utf-8")

    private fun orderPage(o: Order?) = if (o == null) page("Order", "No such order.")
    else page("Order ${o.no}", "VIP ${o.grade.days} days, ¥${o.grade.amount}: " +
        (if (o.paidAt != 0L) "paid." else "unpaid. This payment channel is not available here."))

    // ------------------------------------------------------------------ the handlers

    private class Route(val encoded: Boolean, val handle: (Req) -> Any)

    private val routes = mutableMapOf<String, Route>()

    private fun get(path: String, handle: (Req) -> Any) { routes[path] = Route(false, handle) }
    private fun enc(path: String, handle: (Req) -> Any) { routes[path] = Route(true, handle) }

    fun serve(r: Req): Reply {
        routes[r.path]?.let { route ->
            val out = route.handle(r)
            if (out is Reply) return out
            return if (route.encoded) srv.text(srv.encrypt(srv.gson.toJson(out))) else srv.json(out)
        }
        val path = r.path
        return when {
            r.method == "PUT" -> putObject(r)
            path.startsWith("sub/") -> subscription(path.removePrefix("sub/"))
            path.startsWith("pay/") -> orderPage(orders[path.removePrefix("pay/")])
            path.startsWith("78zccgy0nsgknh9n4/iiii.html") ->
                orderPage(orders.values.firstOrNull { clientSecret(it) == r.p("s") })
            Regex("download/app-(\\d+)\\.apk").matches(path) ->
                apk(path.removePrefix("download/app-").removeSuffix(".apk").toInt())
            path == "img/splash.png" -> png(Color(0x2F, 0xDF, 0xBD))
            Regex("img/banner-\\d+\\.png").matches(path) -> png(Color(0xFF, 0x78, 0x00))
            path.startsWith("share/") -> page("Invitation", "Invitation command ${path.removePrefix("share/")}: install the app and register with it.")
            path.startsWith("kefu") -> page("Customer service", "Leave your account and question; we reply within a day.")
            path.startsWith("activity/") -> activities.firstOrNull { it.third == path }?.let { page(it.first, it.second) }
                ?: srv.text("not found", status = 404)
            else -> srv.text("not found", status = 404)
        }
    }

    private fun clientSecret(o: Order) = "pi_${o.no}_secret_" + MessageDigest.getInstance("SHA-256")
        .digest("${o.no}:${srv.key}".toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    private fun hostList() = srv.encrypt(listOf(srv.baseUrl, srv.baseUrl.replace("127.0.0.1", "localhost")).joinToString("+"))

    private fun versionCheck(r: Req): Any {
        val v = r.p("versionNo").toIntOrNull() ?: return mapOf("code" to 400, "message" to "bad versionNo")
        return mapOf("code" to 200, "message" to "ok", "data" to mapOf(
            "isForce" to (v < minVersion), "isUpgrade" to (v < latestVersion),
            "versionPath" to if (v < latestVersion) "${srv.baseUrl}download/app-$latestVersion.apk" else null,
            "illustrate" to if (v < latestVersion && releaseNotes) "Version $latestVersion is out: fixes and faster connections." else null))
    }

    private fun registerDevice(r: Req): Any {
        val json = srv.decrypt(r.p("data"), srv.registerKey, srv.registerIv)?.let { JsonParser.parseString(it).asJsonObject }
            ?: return mapOf("code" to "403", "message" to "illegal request")
        fun f(n: String) = json.get(n)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        if (f("smsCode").isNotEmpty() || f("phoneNumber").isNotEmpty()) {
            // registration of a phone number or e-mail address, proved by the code sent to it
            val name = f("phoneNumber")
            if (!isPhone(name) && !isEmail(name)) return mapOf("code" to "1003", "message" to "invalid phone number or e-mail")
            if (f("password").length < 6 || f("password") != f("password_check"))
                return mapOf("code" to "1005", "message" to "the passwords differ or are shorter than 6")
            if (findUser(name) != null) return mapOf("code" to "20062", "message" to "account already registered", "data" to mapOf("phoneNumber" to name))
            if (!takeCode(name, f("smsCode"))) return mapOf("code" to "1004", "message" to "wrong or expired verification code")
            val u = newUser(name, f("password"))
            if (isPhone(name)) u.phone = name else u.email = name
            return mapOf("code" to "200", "message" to "registered", "data" to mapOf("phoneNumber" to name))
        }
        // registration of the device itself: its id is the account
        val device = f("androidDevice")
        if (device.isEmpty() || f("password").length < 6 || f("password") != f("checkPassword"))
            return mapOf("code" to "1005", "message" to "incomplete registration")
        findUser(device)?.let { return mapOf("code" to "20062", "message" to "device already registered", "data" to mapOf("phoneNumber" to it.account)) }
        newUser(device, f("password"))
        return mapOf("code" to "10000", "message" to "registered", "data" to emptyMap<String, String>()) // no phone number yet
    }

    private fun login(r: Req): Any {
        val name = srv.decrypt(r.p("phoneNumber"))
        val password = srv.decrypt(r.p("password"))
        if (name == null || password == null) return mapOf("code" to "1003", "message" to "illegal request")
        val u = findUser(name) ?: return mapOf("code" to "1001", "message" to "no such account")
        if (u.password != password) return mapOf("code" to "1002", "message" to "wrong password")
        u.phToken = hex(16)
        return mapOf("code" to "1000", "message" to "ok",
            "data" to mapOf("vpnToken" to u.vpnToken, "phToken" to u.phToken, "userId" to u.id.toString()))
    }

    private fun userData(u: User) = mapOf(
        "expired" to u.expired, "isPerfect" to (u.phone != null || u.email != null),
        "userCommand" to "INV" + u.id.toString(36).uppercase(), "logSwitch" to "1", "vpnExpireTime" to u.expireAt)

    private val relogin = mapOf("code" to 401, "message" to "login expired, please log in again")

    private fun expenses(r: Req): Any {
        val u = auth(r) ?: return mapOf("code" to "1088", "message" to "login expired")
        val page = r.p("pageno").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = r.p("pageSize").toIntOrNull()?.coerceIn(1, 100) ?: 5
        val paid = orders.values.filter { it.user == u && it.paidAt != 0L }.sortedByDescending { it.paidAt }
        return mapOf("code" to "1000", "message" to "ok", "data" to paid.drop((page - 1) * size).take(size).map { record(it) })
    }

    private fun startup(r: Req): Any {
        val u = auth(r) ?: return mapOf("code" to "401", "message" to "login expired")
        if (u.expired) return mapOf("code" to "403", "message" to "membership expired")
        val s = Session((sessions.keys.maxOrNull() ?: 0) + 1, u, System.currentTimeMillis())
        sessions[s.id] = s
        return mapOf("code" to "200", "message" to "ok", "data" to mapOf("id" to s.id))
    }

    private fun session(r: Req, stop: Boolean): Any {
        val u = auth(r) ?: return mapOf("code" to "401", "message" to "login expired")
        val s = sessions[r.p("id").toDoubleOrNull()?.toInt()]?.takeIf { it.user == u && it.stoppedAt == 0L }
            ?: return mapOf("code" to "404", "message" to "no such connection")
        if (stop) s.stoppedAt = System.currentTimeMillis() else s.lastUp = System.currentTimeMillis()
        return mapOf("code" to "200", "message" to "ok", "data" to mapOf("id" to s.id,
            "seconds" to ((if (stop) s.stoppedAt else s.lastUp) - s.startedAt) / 1000))
    }

    private fun clientSecretFor(r: Req, payType: String): Any {
        val u = auth(r) ?: return mapOf("code" to 1088, "message" to "login expired")
        val g = grades.firstOrNull { it.id == r.p("id").toDoubleOrNull()?.toInt() }
            ?: return mapOf("code" to 1009, "message" to "no such recharge grade")
        val o = newOrder(u, g).apply { this.payType = payType; payModel = 7 }
        return mapOf("code" to 1000, "message" to "ok", "data" to mapOf("clientSecret" to clientSecret(o), "outTradeNo" to o.no))
    }

    init {
        // host lists (AES hex of "host1+host2") and customer-service hosts (plain URL)
        for (p in listOf("host.txt", "host/aws.txt", "host/github.txt")) get(p) { srv.text(hostList()) }
        for (p in listOf("oss/kf/kf.txt", "kf/host.txt", "kf/s3.txt")) get(p) { srv.text("${srv.baseUrl}kefu/") }

        // accounts
        get("api/user/encryptionRegister") { registerDevice(it) }
        get("api/user/smsRegister") { registerDevice(it) }
        // only encrypted registrations are taken
        get("api/user/register") { mapOf("code" to "403", "message" to "illegal request") }
        get("api/user/login") { login(it) }
        enc("api/user/checkLogin") { r ->
            auth(r)?.let { mapOf("code" to 0, "msg" to "ok", "data" to userData(it)) }
                ?: mapOf("code" to 401, "msg" to "login expired, please log in again")
        }
        get("api/user/smsCode") { r ->
            val to = r.p("phoneNumber").trim()
            if (!isPhone(to) && !isEmail(to)) mapOf("code" to 1003, "message" to "invalid phone number or e-mail")
            else { sendCode(to); mapOf("code" to 1000, "message" to "sent") }
        }
        get("api/user/bind") { r ->
            val u = auth(r.copy("phoneNumber" to r.p("vpnAccount"))) ?: return@get relogin
            val to = r.p("phoneNumber").trim()
            when {
                !isPhone(to) && !isEmail(to) -> mapOf("code" to 1003, "message" to "invalid phone number or e-mail")
                findUser(to)?.let { it != u } == true -> mapOf("code" to 20062, "message" to "already bound to another account")
                !takeCode(to, r.p("SMSCode")) -> mapOf("code" to 1004, "message" to "wrong or expired verification code")
                else -> { if (isPhone(to)) u.phone = to else u.email = to; mapOf("code" to 1000, "message" to "bound") }
            }
        }
        get("api/user/pwdSmsCode") { r ->
            val u = findUser(r.p("phoneNumber").trim()) ?: return@get mapOf("code" to "1001", "message" to "no such account")
            val to = u.phone ?: u.email ?: return@get mapOf("code" to "1006", "message" to "no phone number or e-mail bound")
            sendCode(to)
            mapOf("code" to "1000", "message" to "sent")
        }
        get("api/user/forgetPwd") { r ->
            val u = findUser(r.p("phoneNumber").trim()) ?: return@get mapOf("code" to "1001", "message" to "no such account")
            val pwd = r.p("password")
            when {
                pwd.length < 6 || pwd != r.p("passwordConfirm") -> mapOf("code" to "1005", "message" to "the passwords differ or are shorter than 6")
                !takeCode(u.phone ?: u.email ?: "", r.p("smsCode")) -> mapOf("code" to "1004", "message" to "wrong or expired verification code")
                else -> { setPassword(u, pwd); mapOf("code" to "1000", "message" to "password reset") }
            }
        }
        get("api/user/changePwd") { r ->
            val u = auth(r) ?: return@get relogin
            when {
                u.password != r.p("oldPassword") -> mapOf("code" to 1002, "message" to "wrong original password")
                r.p("newPassword").length < 6 -> mapOf("code" to 1005, "message" to "the new password is shorter than 6")
                else -> { setPassword(u, r.p("newPassword")); mapOf("code" to 1000, "message" to "password changed") }
            }
        }
        get("api/user/delete") { r ->
            val u = auth(r) ?: return@get relogin
            revokeTokens(u)
            users.remove(u)
            mapOf("code" to 200, "message" to "account deleted")
        }

        // versions
        enc("api/app/version") { versionCheck(it) }

        // membership, nodes, reports
        enc("api/node/airNodes") { r ->
            val u = auth(r) ?: return@enc relogin
            mapOf("code" to 200, "message" to "ok", "data" to mapOf("subUrl" to "${srv.baseUrl}sub/${u.vpnToken}"))
        }
        enc("api/user/expiryDays") { r ->
            val u = auth(r) ?: return@enc relogin
            val left = u.expireAt - System.currentTimeMillis()
            mapOf("code" to 200, "message" to "ok", "data" to mapOf(
                "days" to if (left <= 0) 0 else ((left + 86_399_999) / 86_400_000).toInt(), "vpnExpireTime" to u.expireAt))
        }
        enc("api/user/vipSign") { r ->
            val u = auth(r) ?: return@enc relogin
            val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
            val first = u.signDays.add(today)
            mapOf("code" to 200, "message" to if (first) "signed in" else "already signed in today",
                "data" to mapOf("signed" to true, "signDays" to u.signDays.size))
        }
        enc("api/user/heartbeat") { r ->
            val u = auth(r) ?: return@enc relogin
            u.lastHeartbeat = r.params - "phToken"
            mapOf("code" to 0, "msg" to "ok", "data" to mapOf("serverTime" to System.currentTimeMillis(), "expired" to u.expired))
        }
        enc("api/report/startup") { startup(it) }
        enc("api/report/stop") { session(it, true) }
        enc("api/report/up") { session(it, false) }
        get("api/node/showInfo") { r ->
            channels[r.p("channelId")]?.let { (country, screenshot) ->
                mapOf("code" to 200, "message" to "ok", "data" to mapOf("countryFlag" to country, "screenshotFlag" to screenshot))
            } ?: mapOf("code" to 404, "message" to "unknown channel")
        }

        // start-up picture, notices, activities
        get("api/app/splashBg") { mapOf("code" to 200, "message" to "ok", "data" to mapOf("exist" to true, "img" to "${srv.baseUrl}img/splash.png")) }
        get("api/app/notice") { r ->
            val type = r.p("actType").ifEmpty { "Home" }
            mapOf("code" to 200, "message" to "ok", "data" to mapOf("notice" to notices.firstOrNull { it["actType"] == type }?.get("content"),
                "downloadUrl" to "${srv.baseUrl}download/app-$latestVersion.apk"))
        }
        get("api/app/activity") { r ->
            auth(r) ?: return@get relogin
            val page = r.p("pageNum").toIntOrNull()?.coerceAtLeast(1) ?: 1
            val size = r.p("pageSize").toIntOrNull()?.coerceIn(1, 100) ?: 5
            mapOf("code" to 200, "message" to "ok", "data" to mapOf("data" to mapOf("total" to activities.size,
                "list" to activities.withIndex().drop((page - 1) * size).take(size).map { (i, a) ->
                    mapOf("id" to i + 1, "title" to a.first, "content" to a.second, "redirectLink" to srv.baseUrl + a.third,
                        "image" to "${srv.baseUrl}img/banner-${i + 1}.png")
                })))
        }

        // log upload
        get("api/app/uploadParameters") { r ->
            auth(r) ?: return@get relogin
            val c = Credentials("STS." + hex(10), hex(16), hex(24), System.currentTimeMillis() + 3_600_000)
            credentials[c.keyId] = c
            mapOf("code" to 1000, "message" to "ok", "data" to mapOf("bucket" to "example-bucket", "credentials" to mapOf(
                "accessKeyId" to c.keyId, "accessKeySecret" to c.secret, "securityToken" to c.token,
                "expiration" to date(c.until))))
        }

        // recharge
        get("api/pay/rechargeInfo") { r ->
            val u = auth(r) ?: return@get mapOf("code" to "1088", "message" to "login expired")
            val first = orders.values.none { it.user == u && it.paidAt != 0L }
            mapOf("code" to "1000", "message" to "ok", "data" to mapOf(
                "gradeList" to grades.map { g ->
                    mapOf("id" to g.id, "amount" to g.amount, "days" to g.days, "giftDay" to g.giftDay, "originalPrice" to g.originalPrice,
                        "monthlyAmount" to BigDecimal(g.amount).multiply(BigDecimal(30)).divide(BigDecimal(g.days), 2, java.math.RoundingMode.HALF_UP).toPlainString())
                },
                "id" to 1, "templateId" to 1, "userId" to u.id.toString(),
                "firstPayGiftDay" to if (first) firstPayGiftDays.toString() else "0", "notFirstPayGiftDay" to "0"))
        }
        get("api/pay/order") { r ->
            val u = auth(r) ?: return@get mapOf("code" to "1088", "message" to "login expired")
            val fee = r.p("totalFee").toBigDecimalOrNull()
            val g = grades.firstOrNull { it.days.toString() == r.p("rechargeDays") && fee != null && BigDecimal(it.amount).compareTo(fee) == 0 }
                ?: return@get mapOf("code" to "1009", "message" to "no such recharge grade")
            val o = newOrder(u, g).apply { payType = r.p("payType").ifEmpty { "1" } }
            mapOf("code" to "1000", "message" to "ok", "data" to trade(o))
        }
        get("api/pay/orderPayment") { r ->
            val o = orders[r.p("outTradeNo")]?.takeIf { r.p("phoneNumber").lowercase() in it.user.names }
                ?: return@get mapOf("code" to "1010", "message" to "no such order")
            if (o.paidAt != 0L) return@get mapOf("code" to "1011", "message" to "order already paid")
            o.payModel = r.p("payModel").toIntOrNull() ?: 0
            o.payType = r.p("payType").ifEmpty { o.payType }
            mapOf("code" to "1000", "message" to "ok", "data" to trade(o))
        }
        get("api/pay/clientSecret") { clientSecretFor(it, "1") }
        get("api/pay/wechatClientSecret") { clientSecretFor(it, "2") }
        get("api/pay/status") { r ->
            auth(r) ?: return@get mapOf("code" to "1088", "message" to "login expired")
            payStatus(orders[r.p("outTradeNo")])
        }
        enc("api/report/order") { r ->
            val u = auth(r) ?: return@enc relogin
            payStatus(orders.values.firstOrNull { it.user == u && it.id == r.p("id").toDoubleOrNull()?.toInt() })
        }
        get("api/pay/orderList") { expenses(it) }
        get("api/pay/pointCard") { r ->
            auth(r) ?: return@get relogin
            mapOf("code" to 1000, "message" to "ok", "data" to mapOf("surplus" to 0))
        }
        // Google Play billing is a payment service: its purchases are never verified here (unpaid)
        get("api/pay/googleCommodity") { r ->
            auth(r) ?: return@get relogin
            mapOf("code" to 1000, "message" to "ok", "data" to grades.map { mapOf("id" to it.id, "goodsKey" to "vip_${it.days}") })
        }
        get("api/pay/googleOrder") { r ->
            val u = auth(r) ?: return@get relogin
            val g = grades.firstOrNull { it.id == r.p("goodsId").toDoubleOrNull()?.toInt() }
                ?: return@get mapOf("code" to 1009, "message" to "no such recharge grade")
            mapOf("code" to 1000, "message" to "ok", "data" to mapOf("id" to newOrder(u, g).apply { payType = "3" }.id))
        }
        get("api/pay/googleVerify") { r ->
            auth(r) ?: return@get relogin
            mapOf("code" to 1012, "message" to "purchase not verified: unpaid")
        }
        get("api/app/share") { r ->
            val u = auth(r) ?: return@get relogin
            val command = userData(u)["userCommand"]
            mapOf("code" to 1000, "message" to "ok", "data" to mapOf(
                "shareInfo" to "Install the app and register with my invitation command $command.",
                "shareUrl" to "${srv.baseUrl}share/$command"))
        }
    }

    private fun Req.copy(vararg extra: Pair<String, String>) = Req(method, path, params + extra, body, headers)
}
