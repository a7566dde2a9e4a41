/*
 * A React Native module that gives JavaScript the device's OAID through a promise and caches the
 * first valid value in private shared preferences. Before each lookup, getDeviceId registers the
 * DeviceIdentifier library once per process, using a companion flag that all instances share. It
 * then returns the cached value if one is valid, and otherwise checks device support before asking
 * DeviceID.getOAID for a callback. Each path resolves the promise, never rejects it, and yields
 * either a normalized identifier or an empty string.
 */
package com.tordenex.oadident.t.u.v.w.b

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IGetter
import com.galvaza.NativeOaidSpec
import java.util.concurrent.atomic.AtomicBoolean

@ReactModule(name = OaidModule.NAME)
class OaidModule(private val reactContext: ReactApplicationContext) : NativeOaidSpec(reactContext) {
    companion object {
        const val NAME = "Oaid"
        private const val TAG = "Oaid"
        private const val PREFS_NAME = "oaid_prefs"
        private const val KEY_OAID = "oaid"
        /**
         * This is set only after register succeeds, so a missing Application or a thrown error
         * lets a later call try again.
         */
        @Volatile private var isOaidRegistered = false
        private val REGISTER_LOCK = Any()
    }

    override fun getName(): String = NAME

    private fun ensureOaidRegistered() {
        if (isOaidRegistered) return
        // The second check inside the lock stops two threads that both passed the unlocked check
        // from registering twice.
        synchronized(REGISTER_LOCK) {
            if (isOaidRegistered) return
            val application = reactContext.applicationContext as? Application
            if (application == null) {
                Log.w(TAG, "OAID register skipped: application context unavailable")
                return
            }
            try {
                DeviceIdentifier.register(application)
                isOaidRegistered = true
            } catch (e: Throwable) {
                Log.w(TAG, "OAID register failed", e)
            }
        }
    }

    /**
     * The preferences are looked up again on every access rather than held in a field.
     */
    private val prefs: SharedPreferences
        get() = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun isValidDeviceId(value: String?): Boolean {
        val normalized = normalizeDeviceId(value)
        if (normalized.isEmpty()) return false
        // A value made only of zeros and dashes counts as invalid: "0000-0000" gives false, while
        // " ab12 " trims to "ab12" and gives true.
        return normalized.any { it != '0' && it != '-' }
    }

    private fun normalizeDeviceId(value: String?): String = value?.trim() ?: ""

    @ReactMethod
    override fun getDeviceId(promise: Promise) {
        ensureOaidRegistered()
        // Both the IGetter callback and the outer catch can resolve, so compareAndSet lets only
        // the first of them reach the promise.
        val hasResolved = AtomicBoolean(false)
        val resolveOnce: (String) -> Unit = { value ->
            if (hasResolved.compareAndSet(false, true)) {
                promise.resolve(value)
            }
        }

        val cachedOAID = normalizeDeviceId(prefs.getString(KEY_OAID, null))
        if (isValidDeviceId(cachedOAID)) {
            resolveOnce(cachedOAID)
            return
        }

        // If the support check throws, the device is treated as unsupported.
        val supported = try {
            DeviceID.supportedOAID(reactContext)
        } catch (e: Throwable) {
            Log.w(TAG, "OAID supported check failed", e)
            false
        }
        if (!supported) {
            Log.w(TAG, "OAID not supported on this device")
            resolveOnce("")
            return
        }

        try {
            DeviceID.getOAID(
                reactContext,
                object : IGetter {
                    override fun onOAIDGetComplete(result: String) {
                        val normalized = normalizeDeviceId(result)
                        if (isValidDeviceId(normalized)) {
                            // Only valid results are cached, so an invalid or failed lookup is
                            // tried again on the next call; apply() writes in the background.
                            prefs.edit().putString(KEY_OAID, normalized).apply()
                            resolveOnce(normalized)
                            return
                        }
                        Log.w(TAG, "OAID invalid")
                        resolveOnce("")
                    }

                    override fun onOAIDGetError(error: Exception) {
                        Log.w(TAG, "OAID fetch failed", error)
                        resolveOnce("")
                    }
                },
            )
        } catch (e: Throwable) {
            Log.w(TAG, "OAID fetch threw before callback", e)
            resolveOnce("")
        }
    }

    @ReactMethod
    override fun requestTrackingAuthorization(promise: Promise) {
        // This always resolves "authorized" and shows no prompt.
        promise.resolve("authorized")
    }
}
