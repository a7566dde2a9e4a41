/*
 * Exercises the app's view models against a BackendServer started through TestBackend, observing
 * the HttpStatus values that each one posts on statusData. statuses waits for a request's result
 * by pumping the main looper, response unwraps a Success, and logIn stores the login keys in MMKV
 * before the requests that follow. The tests cover login and login checks, the host list, the
 * version check and download, recharge orders and payment status, node subscription and connection
 * reports. becomeMember pays an order through HttpApi directly so that answers reserved for
 * members can be checked.
 */
package com.galdalio.clash.net.http

import android.os.Looper
import androidx.lifecycle.Observer
import com.galdalio.clash.TestBackend
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.backend.BackendServer
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.galdalio.clash.fragment.AccelerateViewModel
import com.galdalio.clash.net.http.entity.AirNodesRsp
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.vm.MainAtyVM
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import com.galdalio.clash.listener.AsyncCallback
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.vm.LoginAtyVM
import com.galdalio.clash.vm.SplashAtyVM
import com.galdalio.clash.webview.BZYWebViewVM
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** The view models' requests against the backend stand-in, with the keys set as SplashActivity sets them. */
@RunWith(RobolectricTestRunner::class)
class NetLayerTest {

    /**
     * The account name of every user this class creates on the server.
     */
    private val user = "13800000000"
    private lateinit var server: BackendServer
    private lateinit var mmkv: MMKV

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // Initialises MMKV before defaultMMKV() below, which needs it.
        MMKV.initialize(context)
        mmkv = MMKV.defaultMMKV()
        server = TestBackend.start()
    }

    @After
    fun tearDown() {
        TestBackend.stop(server)
    }

    /** Runs [request] and returns the statuses [vm] posts for [type], up to its Success or Failure. */
    private fun statuses(vm: BaseViewMode, type: HttpReqType, request: () -> Unit): List<HttpStatus> {
        val got = mutableListOf<HttpStatus>()
        // statusData carries the statuses of every request type, so only those of [type] are kept.
        val observer = Observer<HttpStatus> { if (it.reqType == type) got += it }
        vm.statusData.observeForever(observer)
        got.clear() // the status of an earlier request, delivered on observing
        request()
        val end = System.currentTimeMillis() + 10_000
        // Stops at the first status that is not Loading, or after 10 s; idleFor also advances the
        // looper clock by 5 ms so that delayed posts run.
        while (got.none { it !is HttpStatus.Loading } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
        // Removed so that the observer does not keep collecting statuses from later requests.
        vm.statusData.removeObserver(observer)
        // After a timeout the list may hold only Loading, or nothing at all.
        return got
    }

    /**
     * The cast throws when the last status is a Failure or still Loading, and last() throws on an
     * empty list, so a failed request fails the test here.
     */
    private fun response(vm: BaseViewMode, type: HttpReqType, request: () -> Unit): Any? =
        (statuses(vm, type, request).last() as HttpStatus.Success).rsp

    /**
     * Encrypts with AESUtil and writes the bytes as hex, the form in which login takes its
     * arguments.
     */
    private fun enc(s: String) = AESUtil.byteArrayToHexStr(AESUtil.encrypt(s))

    private fun logIn(): LoginRsp {
        val vm = LoginAtyVM()
        // Even the empty third argument is passed encrypted.
        val login = response(vm, HttpReqType.LOGIN) { vm.login(enc(user), enc("secret1"), enc("")) } as LoginRsp
        // Stores the token, user id and account in MMKV for the requests that follow.
        mmkv.encode("ph_token", login.data.phToken)
        mmkv.encode("user_id", login.data.userId)
        mmkv.encode("remember_username", user)
        return login
    }

    @Test
    fun accountLoginCheckLoginAndItsErrors() {
        server.createUser(user, "secret1")
        val vm = LoginAtyVM()
        val wrong = response(vm, HttpReqType.LOGIN) { vm.login(enc(user), enc("wrong-1"), enc("")) } as LoginRsp
        // A wrong password still yields a LoginRsp, but its code is not the success code "1000".
        assertNotEquals("1000", wrong.code)

        val states = statuses(vm, HttpReqType.LOGIN) { vm.login(enc(user), enc("secret1"), enc("")) }
        // The observer sees Loading first and the final status last.
        assertTrue(states.first() is HttpStatus.Loading)
        val login = (states.last() as HttpStatus.Success).rsp as LoginRsp
        assertEquals("1000", login.code)
        mmkv.encode("ph_token", login.data.phToken)
        mmkv.encode("remember_username", user)

        // checkLogin takes no arguments, and the token and account were stored in MMKV just above.
        // Its success code is the number 0, unlike login's string "1000".
        val check = response(vm, HttpReqType.CHECK_LOGIN) { vm.checkLogin() } as CheckLoginRsp
        assertEquals(0, check.code)
        assertTrue(check.data!!.vpnExpireTime!! > 0)

        // Once the server has expired the tokens, the check returns an answer with a nonzero code
        // rather than a Failure.
        server.expireTokens(user)
        val expired = response(vm, HttpReqType.CHECK_LOGIN) { vm.checkLogin() } as CheckLoginRsp
        assertNotEquals(0, expired.code)

        // an answer this app's keys cannot decrypt fails the request
        MainApplication.KEY2 = "0123456789abcdef"
        val failed = statuses(vm, HttpReqType.CHECK_LOGIN) { vm.checkLogin() }.last()
        assertTrue(failed is HttpStatus.Failure)
    }

    @Test
    fun hostListSetsTheHostsAndFailsWithOtherKeys() {
        val vm = SplashAtyVM()
        // Set by the callback: true from onSuccess, false from onError, and null while waiting.
        var result: Boolean? = null
        val callback = object : AsyncCallback {
            override fun onSuccess() { result = true }
            override fun onError() { result = false }
        }
        fun fetch(): Boolean {
            // Reset so that each fetch waits for its own answer.
            result = null
            vm.getHost(callback)
            val end = System.currentTimeMillis() + 10_000
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
            }
            // Throws if neither callback ran within 10 s.
            return result!!
        }
        assertTrue(fetch())
        val first = mmkv.decodeString("first_host")!!
        // The chosen first host is one of the stored router hosts.
        assertTrue(mmkv.decodeStringSet("router_host", null)!!.contains(first))

        MainApplication.KEY2 = "0123456789abcdef"
        // A known value, which shows that a failed fetch leaves first_host untouched.
        mmkv.encode("first_host", "kept")
        assertEquals(false, fetch())
        assertEquals("kept", mmkv.decodeString("first_host"))
    }

    @Test
    fun versionCheckOffersTheReleaseAndDownloadsIt() {
        server.createUser(user, "secret1")
        logIn()
        val vm = SplashAtyVM()
        val none = response(vm, HttpReqType.App_VERION_CHECK) { vm.appCheck() } as AppVersionCheckRsp
        // With no release on the server, the check answers code 200 with neither an upgrade nor a
        // forced update.
        assertEquals(200, none.code)
        assertTrue(!none.data.isForce && !none.data.isUpgrade)

        // A forced release makes the next check report isForce.
        server.releaseVersion(1061, true)
        val forced = (response(vm, HttpReqType.App_VERION_CHECK) { vm.appCheck() } as AppVersionCheckRsp).data
        assertTrue(forced.isForce)

        // Capacity 1 hands the single result over from the download thread; errors arrive as
        // "error: ..." so the assertion message shows them.
        val done = ArrayBlockingQueue<String>(1)
        vm.downLoadFile(forced.versionPath, object : DownLoadListener {
            override fun loading(progress: Int) {}
            override fun finish(path: String) { done.put(path) }
            override fun error(msg: String) { done.put("error: $msg") }
        })
        // poll returns null if there is no answer within 10 s, and path!! then fails the test.
        val path = done.poll(10, TimeUnit.SECONDS)
        // An error string names no existing file, so its length is 0 and the assertion fails with
        // that string as the message.
        assertTrue(path, File(path!!).length() > 0)
    }

    @Test
    fun rechargeOrderStaysUnpaidUntilPaid() {
        server.createUser(user, "secret1")
        val login = logIn()
        val vm = RechargeViewModel()
        val info = response(vm, HttpReqType.GET_RECHARGE_INFO) {
            // Recharge info takes the account, token and user id explicitly rather than reading
            // them from MMKV.
            vm.getPhRechargeInfo(user, login.data.phToken!!, login.data.userId!!)
        } as RechargeInfoRsp
        assertEquals("1000", info.code)
        val grade = info.data!!.grade!!.first()

        // The order answers with outTradeNo, which is used below to look up its payment status.
        val order = response(vm, HttpReqType.PAY) { vm.pay("1", grade, "pointCard") } as PayRsp
        assertEquals("1000", order.code)
        val outTradeNo = order.data!!.outTradeNo!!

        val web = BZYWebViewVM()
        // Payment status is asked through a separate view model; before the order is paid, its
        // code is not "1000".
        val unpaid = response(web, HttpReqType.APP_WX_PAY_STATUS) { web.wxCheckPayStatus(outTradeNo) } as PayRsp
        assertNotEquals("1000", unpaid.code)
        // Marking the order paid on the server turns the next status check into "1000".
        server.setOrderPaid(outTradeNo)
        val paid = response(web, HttpReqType.APP_WX_PAY_STATUS) { web.wxCheckPayStatus(outTradeNo) } as PayRsp
        assertEquals("1000", paid.code)
    }

    /** Test-only: pays an order of the first grade, as the payment channel would. */
    private fun becomeMember(login: LoginRsp) = runBlocking {
        // Calls the suspend API directly, outside any view model, inside runBlocking.
        val api = NetService.instances.createHttps(HttpApi::class.java)
        val account = mapOf("phoneNumber" to user, "userId" to login.data.userId!!, "phToken" to login.data.phToken!!)
        val grade = api.phRechargeInfo(account).data!!.grade!!.first()
        // The amount and days come from the first grade, with days sent as text through
        // toString().
        val order = api.phPay(account + mapOf("totalFee" to grade.amount!!, "rechargeDays" to grade.days.toString(),
            "payType" to "1", "pointCard" to "0", "terminalType" to "2"))
        // setOrderPaid is required to return true for the new order.
        assertTrue(server.setOrderPaid(order.data!!.outTradeNo!!))
    }

    @Test
    fun nodesSubscriptionServesTheNodesToMembers() {
        server.createUser(user, "secret1")
        val login = logIn()
        val vm = MainAtyVM()
        val nodes = response(vm, HttpReqType.GET_AIRNODES) { vm.getAirNodes() } as AirNodesRsp
        assertEquals(200, nodes.code)
        val fetch = Request.Builder().url(nodes.data!!.subUrl!!).build()
        // The subscription URL answers 403 while the user has no paid order.
        assertEquals(403, OkHttpClient().newCall(fetch).execute().code)
        becomeMember(login)
        // After payment, the same URL serves a Clash config containing a proxies: list.
        assertTrue(OkHttpClient().newCall(fetch).execute().body!!.string().contains("proxies:"))

        val show = response(vm, HttpReqType.SelectNode) { vm.getSelectNodeInfo() } as ShowNode
        assertEquals(200, show.code)
    }

    @Test
    fun reportsOpenAndCloseAConnection() {
        server.createUser(user, "secret1")
        becomeMember(logIn())
        val vm = AccelerateViewModel()
        // This answer's code is the string "200", and its data carries the connection id.
        val started = response(vm, HttpReqType.AppStartupStatus) { vm.appStartupStatus() } as AppStartupStatus
        assertEquals("200", started.code)
        val id = started.data!!.id!!
        // The server now lists the id among the user's open connections.
        assertEquals(listOf(id), server.userState(user)!!["openConnections"])
        // statuses only waits for the stop call to finish; its effect is read from the server's
        // closedConnections.
        statuses(vm, HttpReqType.AppStopStatus) { vm.appStopStatus(id) }
        assertEquals(listOf(id), server.userState(user)!!["closedConnections"])

        server.expireTokens(user)
        val lost = response(vm, HttpReqType.AppStartupStatus) { vm.appStartupStatus() } as AppStartupStatus
        // With the tokens expired, starting a connection answers code "401".
        assertEquals("401", lost.code)
    }
}
