/*
 * Reports the app's channel identifier to React Native. It takes the CHANNEL_ID manifest meta-data
 * first and falls back to a CHANNEL_ID string field on the app's BuildConfig class, found by
 * reflection. Both readers trim the value, treat blank results as absent and swallow every error.
 * As a result, getChannelId always resolves, with an empty string when neither source has a value.
 */
package com.tordenex.app.channel.bridge

import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.tordenex.app.channel.NativeChannelIdSpec

@ReactModule(name = ChannelIdModule.NAME)
class ChannelIdModule(private val reactContext: ReactApplicationContext) :
    NativeChannelIdSpec(reactContext) {

    companion object {
        const val NAME = "ChannelId"

        private const val META_KEY = "CHANNEL_ID"
    }

    override fun getName(): String = NAME

    private fun readChannelFromBuildConfig(): String? {
        return try {
            // The class is looked up by the runtime package name. If no such class or field
            // exists, the catch returns null.
            val buildConfigClass =
                Class.forName("${reactContext.packageName}.BuildConfig")
            // get(null) reads a static field, and a non-String value becomes null through the safe
            // cast.
            val value = buildConfigClass.getField("CHANNEL_ID").get(null) as? String
            val cleaned = value?.trim()
            if (cleaned.isNullOrEmpty()) null else cleaned
        } catch (_: Throwable) {
            null
        }
    }

    private fun readChannelFromManifest(): String? {
        return try {
            val appInfo =
                reactContext.packageManager.getApplicationInfo(
                    reactContext.packageName,
                    PackageManager.GET_META_DATA,
                )
            val value = appInfo.metaData?.getString(META_KEY)?.trim()
            if (value.isNullOrEmpty()) null else value
        } catch (_: Throwable) {
            null
        }
    }

    @ReactMethod
    override fun getChannelId(promise: Promise) {
        // manifest meta-data 优先；
        // 拿不到再回落 BuildConfig.CHANNEL_ID，皆无则 ""
        val value = readChannelFromManifest() ?: readChannelFromBuildConfig()
        promise.resolve(value ?: "")
    }
}
