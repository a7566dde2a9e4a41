package com.pelvarel.vpn.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import com.pelvarel.vpn.service.remote.IRemoteService

/** Bound by the app for the library's managers (same process: the binder is the service itself). */
class RemoteService : Service() {
    private inner class RemoteBinder : Binder(), IRemoteService {
        override fun clash() = ClashManager(this@RemoteService)
        override fun profile() = ProfileManager(this@RemoteService)
    }

    override fun onBind(intent: Intent?): Binder = RemoteBinder()
}
