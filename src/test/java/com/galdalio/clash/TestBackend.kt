package com.galdalio.clash

import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.backend.BackendServer
import com.galdalio.clash.util.AESUtil
import com.pelvarel.vpn.service.ClashManager
import org.robolectric.RuntimeEnvironment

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
}
