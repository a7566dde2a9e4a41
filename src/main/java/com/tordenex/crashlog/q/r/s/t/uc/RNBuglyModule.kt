/*
 * Exposes crash-report setup, leveled logging and report metadata setters to JavaScript as the
 * native module named RNBugly. Each method forwards its arguments to the crash-reporting library's
 * static CrashReport or BuglyLog calls and returns nothing to JavaScript.
 */
package com.tordenex.crashlog.q.r.s.t.uc

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.reactnativebugly.NativeRNBuglySpec
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport

@ReactModule(name = RNBuglyModule.NAME)
class RNBuglyModule(
  reactContext: ReactApplicationContext
) : NativeRNBuglySpec(reactContext) {

  override fun getName(): String = NAME

  @Suppress("DEPRECATION")
  @ReactMethod
  override fun init(appId: String, channel: String) {
    // The channel is set first and initCrashReport runs second; both calls get the application
    // context rather than the React context.
    CrashReport.setAppChannel(reactApplicationContext.applicationContext, channel)
    CrashReport.initCrashReport(reactApplicationContext.applicationContext, appId, false)
  }

  @ReactMethod
  override fun log(level: Double, tag: String, message: String) {
    // The level arrives as a JavaScript number, so toInt truncates it toward zero: 2.7 becomes 2
    // and logs at info. Any value outside 0 to 4, such as -1 or 9, also falls back to info.
    when (level.toInt()) {
      0 -> BuglyLog.v(tag, message)
      1 -> BuglyLog.d(tag, message)
      2 -> BuglyLog.i(tag, message)
      3 -> BuglyLog.w(tag, message)
      4 -> BuglyLog.e(tag, message)
      else -> BuglyLog.i(tag, message)
    }
  }

  @Suppress("unused")
  @ReactMethod
  override fun setDeviceId(deviceId: String) {
    CrashReport.setDeviceId(reactApplicationContext, deviceId)
  }

  @Suppress("unused")
  @ReactMethod
  override fun setDeviceModel(model: String) {
    CrashReport.setDeviceModel(reactApplicationContext, model)
  }

  @Suppress("unused")
  @ReactMethod
  override fun putUserData(key: String, value: String) {
    CrashReport.putUserData(reactApplicationContext, key, value)
  }

  @Suppress("unused")
  @ReactMethod
  override fun setUserId(userId: String) {
    CrashReport.setUserId(userId)
  }

  companion object {
    const val NAME = "RNBugly"
  }
}
