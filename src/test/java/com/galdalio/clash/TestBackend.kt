package com.galdalio.clash

import android.os.Looper
import androidx.lifecycle.Observer
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.backend.BackendServer
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.vm.LoginAtyVM
import com.pelvarel.vpn.service.ClashManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The backend stand-in for a test: the app pointed at it and its keys set as SplashActivity sets them. */
object TestBackend {

    fun start(): BackendServer {
        val context = RuntimeEnvironment.getApplication()
        val server = BackendServer(TestSigning.install())
        System.setProperty("clash.api.origin", server.start().trimEnd('/'))
        val signature = AESUtil.getSingInfo(context, TestSigning.PACKAGE, AESUtil.SHA256)[0]
        MainApplication.KEY2 = ClashManager(context).getSS1(signature)
        MainApplication.IV2 = ClashManager(context).getSS2(signature)
        return server
    }

    fun stop(server: BackendServer) {
        System.clearProperty("clash.api.origin")
        server.stop()
    }

    /** Idles the main looper until [done] or 10 s. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    /** Runs [request] and returns the response [vm] posts for [type]; it must succeed. */
    fun response(vm: BaseViewMode, type: HttpReqType, request: () -> Unit): Any? {
        var got: HttpStatus? = null
        val observer = Observer<HttpStatus> { if (it.reqType == type && it !is HttpStatus.Loading) got = it }
        request()
        vm.statusData.observeForever(observer)
        await { got != null }
        vm.statusData.removeObserver(observer)
        return (got as HttpStatus.Success).rsp
    }

    /** Creates [user] (password "secret1") on [server] and logs in as LoginActivity does, storing its session. */
    fun logIn(server: BackendServer, user: String): LoginRsp {
        server.createUser(user, "secret1")
        fun enc(s: String) = AESUtil.byteArrayToHexStr(AESUtil.encrypt(s))
        val vm = LoginAtyVM()
        val login = response(vm, HttpReqType.LOGIN) { vm.login(enc(user), enc("secret1"), enc("")) } as LoginRsp
        MMKV.defaultMMKV().encode("ph_token", login.data.phToken)
        MMKV.defaultMMKV().encode("user_id", login.data.userId)
        MMKV.defaultMMKV().encode("remember_username", user)
        return login
    }
}
