/*
 * Runs the engine as a VPN: the first start command loads the active profile's config, builds the
 * tun interface and starts the engine, and onDestroy undoes it. A start-up failure is kept in
 * stopCause and reported by onStopped when the service ends. An unexported receiver lets the app
 * stop the service or switch the Session override between Global and Rule.
 */
package com.pelvarel.vpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.remote.Remote
import java.net.InetAddress

/**
 * The VPN: runs the engine on a tun device with the active profile's config. It stops on
 * ACTION_CLASH_REQUEST_STOP and switches the engine's mode on ACTION_Glo_Mode.
 */
class ClashService : VpnService() {
    /**
     * Set once the interface exists, even if the engine then fails; while non-null, further start
     * commands do nothing.
     */
    private var tun: ParcelFileDescriptor? = null
    private var stopCause: String? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intents.ACTION_CLASH_REQUEST_STOP -> stopSelf()
                Intents.ACTION_Glo_Mode -> {
                    // A missing extra counts as false, so Rule.
                    val mode = if (intent.getBooleanExtra("mode", false)) TunnelState.Mode.Global else TunnelState.Mode.Rule
                    ClashManager(context).patchOverride(Clash.OverrideSlot.Session, ConfigurationOverride(mode))
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP).apply { addAction(Intents.ACTION_Glo_Mode) }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        Remote.broadcasts.post { onServiceRecreated() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failed start stops the service, its reason becoming onStopped's cause.
        if (tun == null) start()?.let {
            Log.e("clash start failed: $it")
            stopCause = it
            stopSelf()
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /** Returns why the engine could not start, or null once it runs. */
    private fun start(): String? {
        val config = ProfileManager(this).activeConfig() ?: return "no active profile"
        Clash.load(config)?.let { return it }
        Remote.broadcasts.post { onProfileLoaded() }
        // Routes all IPv4 traffic into the tun; establish gives null without VPN permission.
        val fd = Builder().setSession("Clash").setMtu(9000)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30).addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("172.19.0.2"))
            .establish() ?: return "VPN permission not granted"
        tun = fd
        Clash.start(fd.fileDescriptor)?.let { return it }
        sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(packageName))
        Remote.broadcasts.post { onStarted() }
        return null
    }

    /**
     * The system revoked the VPN; stopping runs onDestroy's cleanup.
     */
    override fun onRevoke() {
        stopSelf()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        // The engine stops before the tun it reads is closed.
        Clash.stop()
        tun?.close()
        tun = null
        sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).setPackage(packageName))
        Remote.broadcasts.post { onStopped(stopCause) }
        super.onDestroy()
    }
}
