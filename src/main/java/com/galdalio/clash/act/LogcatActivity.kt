/*
 * Shows a screen with two buttons that control a logging service. The open button starts the
 * service in the foreground inside a coroutine, then suspends in bindLogcatService until its
 * binder connects. The ServiceConnection is stored in conn, which onDestroy reads to unbind. The
 * close button stops the service and finishes the screen.
 */
package com.galdalio.clash.act

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import com.pelvarel.vpn.common.compat.startForegroundServiceCompat
import com.pelvarel.vpn.common.util.intent
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.levellog.LogcatService
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LogcatActivity : BaseActivity() {
    private lateinit var openLogs: Button
    private lateinit var closeLogs: Button
    /**
     * Holds the latest connection made by bindLogcatService. It is null before the first
     * connection and after a disconnect, so onDestroy unbinds only while a binding is live.
     */
    var conn : ServiceConnection? = null 
    

    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.logget_layout)
        initView()
    }

    private fun initView(){
        openLogs = findViewById(R.id.openLogs)
        closeLogs = findViewById(R.id.closeLogs)
        
        openLogs.setOnClickListener { 
            this@LogcatActivity.launch {
                // The service is started before it is bound, so it keeps running after this screen
                // unbinds at destroy.
                this@LogcatActivity.startForegroundServiceCompat(LogcatService::class.intent)
                bindLogcatService()
            }
        }
        
        closeLogs.setOnClickListener {
            // A service that is both started and bound ends only when it has been stopped and no
            // bindings remain, so the binding released in onDestroy after finish also matters.
            stopService(LogcatService::class.intent)
            finish()
        }
    }
    
    override fun onDestroy() {
        conn?.let { unbindService(it) }
        super.onDestroy()
    }

    // Suspends until the local LogcatService binder is connected
    private suspend fun bindLogcatService(): LogcatService = suspendCoroutine { continuation ->
        bindService(LogcatService::class.intent, object : ServiceConnection{
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val logcatService = service!!.queryLocalInterface("") as LogcatService
                continuation.resume(logcatService)
                // The connection is kept so it can be unbound later (on the next tap or at
                // destroy). It is cleared again when the service disconnects.
                this@LogcatActivity.conn?.let { unbindService(it) }
                this@LogcatActivity.conn = this
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                this@LogcatActivity.conn = null 
            }

        }, Context.BIND_AUTO_CREATE)
    }
}
