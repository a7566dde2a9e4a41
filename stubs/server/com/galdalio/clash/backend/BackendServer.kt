// Stand-in for the app's backend (the API hosts, the host-list mirrors, the customer-service hosts and
// the object-storage server the log upload goes to). A plain JDK HTTP server bound to 127.0.0.1 that
// does the work in memory: see Backend for the accounts, SMS codes, orders, nodes and reports.
// The SMS gateway and the payment channels are devices/services it does not rebuild: a "sent" code is
// kept for tests and the start to read (and printed), and every order stays unpaid unless test code
// calls setOrderPaid.
package com.galdalio.clash.backend

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelvarel.vpn.core.bridge.Bridge
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** [expectedSignature]: SHA256 digest (lower-case hex) of the signing certificate the app must carry. */
class BackendServer(expectedSignature: String) {
    // The keys the app gets from the engine for its signature: requests from a differently signed app
    // do not decrypt here, and these answers do not decrypt there.
    internal val key = Bridge.nativeDeriveKey(expectedSignature, 0)
    internal val iv = Bridge.nativeDeriveKey(expectedSignature, 1)
    internal val registerKey = Bridge.nativeDeriveKey(expectedSignature, 2)
    internal val registerIv = Bridge.nativeDeriveKey(expectedSignature, 3)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    internal val backend = Backend(this)

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:40123/ (valid after [start]). */
    var baseUrl: String = ""
        private set

    /** Starts serving on 127.0.0.1:[port] (0 = any free port) and returns the base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The last SMS/e-mail verification code "sent" to [to]: a phone number or e-mail address, or an
     *  account (then its bound phone's or e-mail's code). null when none is pending. */
    fun lastSmsCode(to: String): String? = synchronized(backend) {
        val codes = backend.smsCodes
        (codes[to.lowercase()] ?: backend.findUser(to)?.let { u -> listOfNotNull(u.phone, u.email).firstNotNullOfOrNull { codes[it.lowercase()] } })?.code
    }

    /** Test-only: creates an account that can log in at once. Returns its user id. */
    fun createUser(account: String, password: String): String = synchronized(backend) { backend.newUser(account, password).id.toString() }

    /** Test-only: marks the order paid (as the payment channel's callback would), extending the user's expiry. */
    fun setOrderPaid(outTradeNo: String): Boolean = synchronized(backend) { backend.payOrder(outTradeNo) }

    /** What the server holds for an account (null if none): "userId", "expireAt", "phone", "email",
     *  "orders" (outTradeNo -> paid, oldest first), "openConnections"/"closedConnections" (ids of the
     *  start reports without/with a stop report), "signDays", "lastHeartbeat" (its parameters). */
    fun userState(account: String): Map<String, Any?>? = synchronized(backend) { backend.state(account) }

    /** Test-only: lets the user's membership run out now. */
    fun expireUser(account: String): Boolean = synchronized(backend) {
        backend.findUser(account)?.let { it.expireAt = System.currentTimeMillis() - 1000; true } ?: false
    }

    /** Test-only: revokes the user's login tokens, as a login elsewhere or the server's session timeout would. */
    fun expireTokens(account: String): Boolean = synchronized(backend) {
        backend.findUser(account)?.let { backend.revokeTokens(it); true } ?: false
    }

    /** Publishes a new app release: version checks from older versions offer it ([force]: must update; [notes]: with a description). */
    fun releaseVersion(versionNo: Int, force: Boolean, notes: Boolean = true) = synchronized(backend) {
        backend.latestVersion = versionNo
        backend.releaseNotes = notes
        if (force) backend.minVersion = versionNo
    }

    /** An object the log upload PUT into the object store, by "bucket/key". */
    fun storedObject(path: String): ByteArray? = synchronized(backend) { backend.objects[path.trimStart('/')] }

    fun storedObjectKeys(): Set<String> = synchronized(backend) { backend.objects.keys.toSet() }

    // ------------------------------------------------------------------ crypto (as util/AESUtil)

    internal fun encrypt(text: String, k: String = key, v: String = iv): String =
        cipher(Cipher.ENCRYPT_MODE, k, v).doFinal(text.toByteArray()).joinToString("") { "%02X".format(it) }

    /** null when [hex] is not a ciphertext of these keys. */
    internal fun decrypt(hex: String?, k: String = key, v: String = iv): String? = try {
        val bytes = ByteArray(hex!!.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        String(cipher(Cipher.DECRYPT_MODE, k, v).doFinal(bytes))
    } catch (e: Exception) {
        null
    }

    private fun cipher(mode: Int, k: String, v: String) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(k.toByteArray(), "AES"), IvParameterSpec(v.toByteArray()))
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One request: its path (slashes collapsed, no leading slash), the parameters from the query string
     *  and from a form or JSON-object body, and the raw body. */
    class Req(val method: String, val path: String, val params: Map<String, String>, val body: ByteArray,
              val headers: Map<String, String>) {
        fun p(name: String): String = params[name].orEmpty()
    }

    class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    internal val gson = Gson()

    internal fun json(value: Any): Reply = Reply(200, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    internal fun text(value: String, type: String = "text/plain; charset=utf-8", status: Int = 200): Reply =
        Reply(status, type, value.toByteArray())

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = read(ex)
            synchronized(backend) { backend.serve(req) }
        } catch (e: Exception) {
            e.printStackTrace()
            text("server error: $e", status = 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bodyless = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(reply.status, if (bodyless) -1 else reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        if (!bodyless && reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun read(ex: HttpExchange): Req {
        val body = ex.requestBody.use { it.readBytes() }
        val params = LinkedHashMap<String, String>()
        ex.requestURI.rawQuery?.let { params.putAll(form(it)) }
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val text = String(body)
        if (type.startsWith("application/x-www-form-urlencoded")) params.putAll(form(text))
        else if (text.trimStart().startsWith("{")) try {
            JsonParser.parseString(text).asJsonObject.entrySet().forEach { (k, v) ->
                params[k] = if (v.isJsonPrimitive) v.asString else v.toString()
            }
        } catch (_: Exception) {
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
        // a target such as "//oss/kf/kf.txt" parses as an authority plus a path: join them again
        val uri = ex.requestURI
        val raw = if (uri.scheme == null && uri.rawAuthority != null) "/" + uri.rawAuthority + uri.rawPath else uri.rawPath
        val path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8").replace(Regex("/+"), "/").trimStart('/')
        return Req(ex.requestMethod, path, params, body, headers)
    }

    private fun form(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        val k = if (i < 0) it else it.substring(0, i)
        URLDecoder.decode(k, "UTF-8") to (if (i < 0) "" else URLDecoder.decode(it.substring(i + 1), "UTF-8"))
    }

    companion object {
        /** SHA256 digest of a certificate file (PEM or DER), written as AESUtil.getSignatureString writes it. */
        @JvmStatic
        fun signatureOf(certificate: File): String {
            val cert = certificate.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            return MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }
        }

        /** Usage: BackendServer PORT SIGNATURE, where SIGNATURE is the expected certificate digest or a
         *  certificate file. Serves until the process is killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: BackendServer PORT SIGNATURE-DIGEST|CERTIFICATE-FILE" }
            val f = File(args[1])
            val signature = if (f.isFile) signatureOf(f) else args[1]
            val url = BackendServer(signature).start(args[0].toInt())
            println("backend stand-in serving at $url")
            Thread.currentThread().join()
        }
    }
}
