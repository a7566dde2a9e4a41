/*
 * Produces a device identifier for JavaScript and caches it in private shared preferences, so
 * later calls return the same value. getDeviceId tries sources in order: the cached value, the
 * telephony IMEI or device ID when READ_PHONE_STATE is granted, a name-based UUID derived from
 * ANDROID_ID, and finally a random UUID. isValidDeviceId screens the candidates from the first
 * three sources. Whichever value is chosen after the cache lookup is written back under the same
 * key before the promise resolves.
 */
package com.tordenex.devhwid.h.i.j.k.m.n.pt

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.reactnativedeviceid.NativeDeviceIdSpec

import java.util.UUID

@ReactModule(name = DeviceIdModule.NAME)
class DeviceIdModule(private val reactContext: ReactApplicationContext) : NativeDeviceIdSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  private fun getPhoneStatePrefs(): SharedPreferences {
    return reactContext.getSharedPreferences(PHONE_STATE_PREF_NAME, Context.MODE_PRIVATE)
  }

  /**
   * Rejects null or blank IDs and IDs made only of '0' and '-' characters, such as "0000-0000". It
   * also rejects IDs whose lowercased form is in the known-invalid set.
   */
  private fun isValidDeviceId(id: String?): Boolean {
    if (id.isNullOrBlank()) return false

    var allZeros = true
    for (i in 0 until id.length) {
      val char = id[i]
      if (char != '0' && char != '-') {
        allZeros = false
        break
      }
    }
    if (allZeros) return false

    return !KNOWN_INVALID_IDS.contains(id.lowercase())
  }

  @ReactMethod
  override fun getDeviceId(promise: Promise) {
    val prefs = getPhoneStatePrefs()
    val storedId = prefs.getString(IMEI_KEY, null)

    // A valid cached ID skips every other lookup. An invalid one is ignored and then overwritten
    // at the end.
    if (isValidDeviceId(storedId)) {
      promise.resolve(storedId)
      return
    }

    var deviceId: String? = null
    if (ContextCompat.checkSelfPermission(
        reactContext,
        Manifest.permission.READ_PHONE_STATE
      ) == PackageManager.PERMISSION_GRANTED) {
      try {
        val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephonyManager != null) {
          @Suppress("DEPRECATION")
          deviceId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            telephonyManager.getImei(0)
          } else {
            telephonyManager.getDeviceId(0)
          }
          if (!isValidDeviceId(deviceId)) deviceId = null
        }
      } catch (e: Throwable) {
        // Fallback
        deviceId = null
      }
    }

    if (deviceId == null) {
      val androidId = Settings.Secure.getString(
        reactContext.contentResolver,
        Settings.Secure.ANDROID_ID
      )
      if (isValidDeviceId(androidId)) {
        deviceId = try {
          // nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always maps to the
          // same UUID string instead of exposing the raw value.
          UUID.nameUUIDFromBytes(androidId!!.toByteArray(Charsets.UTF_8)).toString()
        } catch (e: Throwable) {
          null
        }
      }
    }

    // This is reached only when no source gives a usable ID. Persisting the random UUID below
    // keeps it stable across calls while the preferences survive.
    if (deviceId.isNullOrBlank()) {
      deviceId = UUID.randomUUID().toString()
    }

    getPhoneStatePrefs().edit().apply {
      putString(IMEI_KEY, deviceId)
      // apply writes in the background, so the promise resolves without waiting for the write to
      // finish.
      apply()
    }

    promise.resolve(deviceId)
  }

  companion object {
    const val NAME = "DeviceId"
    private const val TAG = "DeviceId"
    private const val PHONE_STATE_PREF_NAME = "phone_state"
    private const val IMEI_KEY = "imei_key"

    /**
     * The entries are lowercase because isValidDeviceId lowercases the candidate before the
     * lookup.
     */
    private val KNOWN_INVALID_IDS = setOf(
      "0123456789abcdef",
      "9798d0d64618e47a",
      "012345678901234",
      "352005048247251"
    )
  }
}
