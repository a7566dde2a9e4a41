/*
 * Version-dependent helpers for reading this process's name and starting a service.
 */
package com.pelvarel.vpn.common.compat

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process

fun getCurrentProcessName(context: Context): String {
    // API 28 and later give the name directly; older versions search running processes for this
    // pid, else use the package name.
    if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName()
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        ?: context.packageName
}

fun Context.startForegroundServiceCompat(intent: Intent) {
    // From API 26 a service started this way must go foreground.
    if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent) else startService(intent)
}
