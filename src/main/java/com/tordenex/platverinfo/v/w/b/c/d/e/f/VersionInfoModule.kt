/*
 * Gives JavaScript the app's own version code and version name as strings through promises. Both
 * methods read PackageInfo through one API-level-aware helper. Any failure resolves "unknown"
 * rather than rejecting.
 */
package com.tordenex.platverinfo.v.w.b.c.d.e.f

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.landaza.NativeVersionInfoSpec

@ReactModule(name = VersionInfoModule.NAME)
class VersionInfoModule(private val reactContext: ReactApplicationContext) : NativeVersionInfoSpec(reactContext) {
    companion object {
        const val NAME = "VersionInfo"
    }

    override fun getName(): String {
        return NAME
    }

    private fun getPackageInfo(): PackageInfo {
        val pm = reactContext.packageManager
        val pkg = reactContext.packageName
        // From API 33 the PackageInfoFlags overload is used, and older levels use the int-flag
        // overload; in both cases flag 0 asks for no extra package data.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                pkg,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, 0)
        }
    }

    @ReactMethod
    override fun getVersionCode(promise: Promise) {
        try {
            val pi = getPackageInfo()
            // getLongVersionCode returns a long built from versionCode and, on newer APIs,
            // versionCodeMajor; a versionCode of 42 with major 0 resolves "42".
            promise.resolve(PackageInfoCompat.getLongVersionCode(pi).toString())
        } catch (e: Throwable) {
            promise.resolve("unknown")
        }
    }

    @ReactMethod
    override fun getVersionName(promise: Promise) {
        try {
            val pi = getPackageInfo()
            // A null versionName also resolves "unknown", matching the failure case.
            promise.resolve(pi.versionName ?: "unknown")
        } catch (e: Throwable) {
            promise.resolve("unknown")
        }
    }
}
