package com.pelvarel.vpn.common

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The application the library works for, and the scope its background work runs in. */
object Global : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }

    fun destroy() {
        cancel()
    }
}
