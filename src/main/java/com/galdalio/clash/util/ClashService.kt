package com.galdalio.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.service.ClashService

/**
 * Starts the VPN service. Returns the system's consent intent instead while the user has not
 * allowed this app's VPN; launch it and call again on RESULT_OK.
 */
fun Context.startClashService(): Intent? {
    VpnService.prepare(this)?.let { return it }
    startService(Intent(this, ClashService::class.java))
    return null
}

/** Asks the running service to stop; it answers ACTION_CLASH_STOPPED. */
fun Context.stopClashService() {
    sendBroadcast(Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(packageName))
}
