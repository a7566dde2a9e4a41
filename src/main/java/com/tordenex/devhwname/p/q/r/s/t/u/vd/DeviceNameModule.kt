/*
 * Resolves a readable device name for JavaScript. It prefers the global DEVICE_NAME setting, then
 * falls back to Build.MODEL, then Build.DEVICE, then "unknown". normalizeDeviceName trims each
 * candidate and turns empty results into null, so each elvis step moves on to the next source.
 */
package com.tordenex.devhwname.p.q.r.s.t.u.vd

import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.brivelio.NativeDeviceNameModuleSpec

@ReactModule(name = DeviceNameModule.NAME)
class DeviceNameModule(private val reactContext: ReactApplicationContext) :
  NativeDeviceNameModuleSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  private fun normalizeDeviceName(value: String?): String? {
    val normalizedValue = value?.trim()?.toString()
    return if (normalizedValue.isNullOrEmpty()) {
      null
    } else {
      normalizedValue
    }
  }

  private fun fallbackDeviceName(): String {
    return normalizeDeviceName(Build.MODEL)
      ?: normalizeDeviceName(Build.DEVICE)
      ?: "unknown"
  }

  @ReactMethod
  override fun getDeviceName(promise: Promise) {
    // An exception from reading the setting counts the same as a missing value. As a result the
    // promise always resolves with a non-null string.
    val resolvedDeviceName = try {
      normalizeDeviceName(
        Settings.Global.getString(reactContext.contentResolver, Settings.Global.DEVICE_NAME)
      )
    } catch (_: Exception) {
      null
    } ?: fallbackDeviceName()

    promise.resolve(resolvedDeviceName)
  }

  companion object {
    const val NAME = "RNDeviceNameModule"
  }
}
