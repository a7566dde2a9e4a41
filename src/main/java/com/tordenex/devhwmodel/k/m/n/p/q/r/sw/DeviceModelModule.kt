/*
 * Resolves Build.MODEL, the device's model string, to JavaScript through the native module named
 * RNDeviceModelModule. It needs no permission and never rejects.
 */
package com.tordenex.devhwmodel.k.m.n.p.q.r.sw

import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.daldera.NativeDeviceModelModuleSpec

@ReactModule(name = DeviceModelModule.NAME)
class DeviceModelModule(private val reactContext: ReactApplicationContext) : NativeDeviceModelModuleSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  override fun getDeviceModel(promise: Promise) {
    promise.resolve(Build.MODEL)
  }

  companion object {
    const val NAME = "RNDeviceModelModule"
  }
}
