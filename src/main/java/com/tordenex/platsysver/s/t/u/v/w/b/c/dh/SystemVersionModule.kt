/*
 * Gives JavaScript the Android release string, such as "14", through a promise.
 */
package com.tordenex.platsysver.s.t.u.v.w.b.c.dh

import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.branebex.NativeSystemVersionModuleSpec

@ReactModule(name = SystemVersionModule.NAME)
class SystemVersionModule(private val reactContext: ReactApplicationContext) : NativeSystemVersionModuleSpec(reactContext) {
    companion object {
        const val NAME = "RNSystemVersionModule"
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    override fun getSystemVersion(promise: Promise) {
        // A null or blank RELEASE becomes "unknown", so the promise always gets a non-empty
        // string.
        val release = Build.VERSION.RELEASE?.trim().orEmpty()
        promise.resolve(if (release.isEmpty()) "unknown" else release)
    }
}
