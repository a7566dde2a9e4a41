/*
 * Exposes a React Native module that asks for Android VPN consent, starts, updates and stops a VPN
 * service class, and answers status, traffic and session bypass queries. Status and traffic go
 * through two lazily built helpers that share one main-thread Handler, and a watched
 * SharedPreferences file sends KEY_STATE changes to the status helper. Consent spans two calls:
 * prepare stores a pending Promise and onActivityResult settles it. Update and stop finish on a
 * worker thread and post the promise outcome back through mainHandler.
 */
package com.elroro.proxyruntime

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log

import c.a30
import c.aa0
import c.cs0
import c.e8
import c.em
import c.hm0
import c.im0
import c.jl
import c.kl
import c.ml
import c.tl
import c.ue
import c.uq0
import c.vq0
import c.xk

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.elroro.proxyruntime.bg.ProxyNativeBridge

@ReactModule(name = "ProxyEngine")
class ProxyEngineModule(reactContext: ReactApplicationContext) :
  NativeProxyEngineSpec(reactContext),
  ActivityEventListener,
  LifecycleEventListener,
  SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Holds the caller's promise while the system consent screen is open; only one can be pending at
   * a time.
   */
  private var preparePromise: Promise? = null
  /**
   * Shared with both helpers and used to settle promises on the main thread from worker threads.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Built on first use; start, update, stop, status and the preference listener all use this one
   * instance.
   */
  private val statusBridge by lazy {
    ibe4a07ab3ef1(reactApplicationContext, mainHandler, EVENT_STATUS_CHANGE, NAME)
  }

  /**
   * Built on first use; only the three traffic methods and onHostDestroy touch it.
   */
  private val trafficReporter by lazy {
    tl(reactApplicationContext, mainHandler, EVENT_TRAFFIC_UPDATE, NAME)
  }

  /**
   * Because of erasure the cast checks only that the value is a Class, not that it extends
   * Service.
   */
  @Suppress("UNCHECKED_CAST")
  private val vpnServiceClass: Class<out Service> by lazy {
    hm0.i716e93cc6eea(NAME) as Class<out Service>
  }

  /**
   * Kept so the listener can be removed in onHostDestroy and added again in onHostResume.
   */
  private var sharedPrefs: SharedPreferences? = null

  init {
    ProxyNativeBridge.ibe4a07ab3ef1.v3aa99aac5aae(reactContext)
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
    // Registering here and again in onHostResume adds no duplicate, since SharedPreferences keys
    // its listeners by instance.
    sharedPrefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    // The same em.mb53ae47dafb9.mbe0b54083bd9 check that startWithConfig makes, here run once at
    // construction.
    if (em.mb53ae47dafb9.mbe0b54083bd9(reactContext) == aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())) {
      cs0.ibe4a07ab3ef1.i276c15550720(51080)
    }
  }

  /**
   * Re-adds the listener dropped in onHostDestroy and makes the same statusBridge call a KEY_STATE
   * change triggers.
   */
  override fun onHostResume() {
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    statusBridge.v3aa99aac5aae()
  }

  override fun onHostPause() {
  }

  /**
   * Reading trafficReporter here builds it if it was never used.
   */
  override fun onHostDestroy() {
    sharedPrefs?.unregisterOnSharedPreferenceChangeListener(this)
    trafficReporter.mbe0b54083bd9()
  }

  /**
   * Other keys, and the null key sent when the file is cleared on newer Android, are ignored.
   */
  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    if (key == KEY_STATE) {
      statusBridge.v3aa99aac5aae()
    }
  }

  /**
   * Other request codes, or no pending promise, are ignored; only RESULT_OK counts as granted, and
   * cancel counts as denied.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_CODE_PREPARE_VPN) {
      val promise = preparePromise ?: return
      // Cleared before resolving so a repeated result finds nothing left to settle.
      preparePromise = null
      val granted = resultCode == Activity.RESULT_OK
      Log.i(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + granted)
      promise.resolve(
        xk.mbf1f83317cc4(
          if (granted) aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
          else aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
        )
      )
    }
  }

  override fun onNewIntent(intent: Intent) {}

  override fun getName(): String = NAME

  @ReactMethod
  override fun addListener(eventName: String) {}

  @ReactMethod
  override fun removeListeners(count: Double) {}

  @ReactMethod
  override fun prepare(promise: Promise) {
    // Null means this app already holds VPN consent, so the promise resolves at once with no
    // dialog.
    val prepareIntent = VpnService.prepare(reactApplicationContext)
    if (prepareIntent == null) {
      promise.resolve(xk.mbf1f83317cc4(aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())))
      return
    }

    // The consent dialog needs an Activity; without one the promise resolves with an
    // xk.v5c33d03bdd71 value instead of rejecting.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(
        xk.v5c33d03bdd71(
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
        )
      )
      return
    }
    // A second call while one is pending is answered at once; the first promise is still left for
    // onActivityResult.
    if (preparePromise != null) {
      promise.resolve(
        xk.v5c33d03bdd71(
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
        )
      )
      return
    }

    // Stored before launching so a quick result still finds it.
    preparePromise = promise
    Log.i(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()))
    val started = a30.mbf1f83317cc4(activity, prepareIntent, REQUEST_CODE_PREPARE_VPN)
    // Frees the pending slot so a later prepare can try again.
    if (!started) {
      preparePromise = null
      promise.resolve(
        xk.v5c33d03bdd71(
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
        )
      )
    }
  }

  @ReactMethod
  override fun daemonPing(promise: Promise) {
    // Always resolves true without checking anything.
    promise.resolve(true)
  }

  @ReactMethod
  override fun startWithConfig(configJson: ReadableMap, promise: Promise) {
    // vq0 errors pass through unchanged; any other exception is logged and wrapped with its
    // message.
    try {
      val resolved: ue = hm0.mbf1f83317cc4(configJson)
      hm0.v16952b0edc16(resolved.mbf1f83317cc4())

      // Non-null means consent is missing; the call fails instead of showing the dialog, so
      // prepare must succeed first.
      val prepareIntent = VpnService.prepare(reactApplicationContext)
      if (prepareIntent != null) {
        kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.v16952b0edc16())
        return
      }

      if (em.mb53ae47dafb9.mbe0b54083bd9(reactApplicationContext) ==
        aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
      ) {
        kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.ibe4a07ab3ef1())
        return
      }

      // The timestamp from the config goes to statusBridge first, then ml.ibe4a07ab3ef1 gets the
      // same value and the promise, which it is left to settle.
      statusBridge.ved85af1b709c(resolved.i716e93cc6eea())
      ml.ibe4a07ab3ef1(
        reactApplicationContext,
        vpnServiceClass,
        resolved.mbf1f83317cc4(),
        resolved.ibe4a07ab3ef1(),
        resolved.v5c33d03bdd71(),
        resolved.i716e93cc6eea(),
        promise,
        statusBridge,
        NAME,
      )
    } catch (error: vq0) {
      kl.ibe4a07ab3ef1(promise, error)
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.mbf1f83317cc4(error.message))
    }
  }

  @ReactMethod
  override fun updateWithConfig(configJson: ReadableMap, promise: Promise) {
    try {
      // Unlike start, the config is parsed against the value from statusBridge.ib10bd98dfa86.
      val resolved: ue = hm0.v5c33d03bdd71(configJson, statusBridge.ib10bd98dfa86())
      hm0.v16952b0edc16(resolved.mbf1f83317cc4())

      val prepareIntent = VpnService.prepare(reactApplicationContext)
      if (prepareIntent != null) {
        kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.v16952b0edc16())
        return
      }

      // The result is matched against three aa0 values in order; the first match wins, and
      // anything else gets a generic error.
      when (em.mb53ae47dafb9.mbe0b54083bd9(reactApplicationContext)) {
        aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) -> {
          kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.ibe4a07ab3ef1())
        }
        aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) -> {
          // One timestamp reaches both statusBridge and ml.ibe4a07ab3ef1, so both see the same
          // start time.
          val connectivityStartedAtMs = resolved.i716e93cc6eea()
          statusBridge.ved85af1b709c(connectivityStartedAtMs)
          // Carries the same action that stop sends, and goes out before the new config is
          // applied.
          val intent = Intent(reactApplicationContext, vpnServiceClass).apply {
            action = em.m9970017c5672
          }
          a30.v16952b0edc16(reactApplicationContext, intent)
          // Exceptions in this thread never reach the outer catch, so each failure is posted to
          // mainHandler. When hm0.i276c15550720 returns false, the promise fails and
          // ml.ibe4a07ab3ef1 is not called.
          Thread {
            try {
              if (!hm0.i276c15550720(reactApplicationContext)) {
                mainHandler.post {
                  kl.ibe4a07ab3ef1(
                    promise,
                    vq0.i276c15550720.mbf1f83317cc4(aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())),
                  )
                }
                return@Thread
              }
              ml.ibe4a07ab3ef1(
                reactApplicationContext,
                vpnServiceClass,
                resolved.mbf1f83317cc4(),
                resolved.ibe4a07ab3ef1(),
                resolved.v5c33d03bdd71(),
                connectivityStartedAtMs,
                promise,
                statusBridge,
                NAME,
              )
            } catch (error: Exception) {
              mainHandler.post {
                kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.mbf1f83317cc4(error.message))
              }
            }
          }.start()
        }
        aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) -> {
          kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.v5c33d03bdd71())
        }
        else -> {
          kl.ibe4a07ab3ef1(
            promise,
            vq0.i276c15550720.mbf1f83317cc4(aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())),
          )
        }
      }
    } catch (error: vq0) {
      kl.ibe4a07ab3ef1(promise, error)
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.mbf1f83317cc4(error.message))
    }
  }

  @ReactMethod
  override fun ensureReadyForVpnStart(promise: Promise) {
    // Always resolves null.
    promise.resolve(null)
  }

  @ReactMethod
  override fun isElevated(promise: Promise) {
    // Always resolves true.
    promise.resolve(true)
  }

  @ReactMethod
  override fun installService(promise: Promise) {
    // Always resolves null.
    promise.resolve(null)
  }

  @ReactMethod
  override fun getConnectivityStatus(promise: Promise) {
    // A null from xk.i716e93cc6eea, or any exception, resolves null, so this call never rejects.
    try {
      val filesDir = reactApplicationContext.noBackupFilesDir
      val fallback = xk.i716e93cc6eea(filesDir)
        ?: run {
          promise.resolve(null)
          return
        }
      promise.resolve(xk.ibe4a07ab3ef1(fallback))
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message)
      promise.resolve(null)
    }
  }

  @ReactMethod
  override fun getPrivateDnsStatus(promise: Promise) {
    try {
      promise.resolve(jl.ibe4a07ab3ef1.ibe4a07ab3ef1(reactApplicationContext))
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      promise.resolve(Arguments.createMap().apply {
        putBoolean(aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()), false)
        putString(
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
          aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
        )
      })
    }
  }

  @ReactMethod
  override fun openPrivateDnsSettings(promise: Promise) {
    promise.resolve(jl.ibe4a07ab3ef1.v5c33d03bdd71(reactApplicationContext))
  }

  @ReactMethod
  override fun status(promise: Promise) {
    try {
      kl.v5c33d03bdd71(
        promise,
        statusBridge.i276c15550720(statusBridge.i818ac7eae16a()),
      )
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      kl.v5c33d03bdd71(
        promise,
        im0.v16952b0edc16.i276c15550720(
          error.message ?: aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()),
        ),
      )
    }
  }

  @ReactMethod
  override fun getSessionBypassTargets(promise: Promise) {
    // The first value is turned into a Double because bridge maps hold no Long; the two lists
    // become bridge arrays.
    val snapshot = em.mb53ae47dafb9.v3aa99aac5aae()
    promise.resolve(
      Arguments.createMap().apply {
        putDouble(aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()), snapshot.mbf1f83317cc4().toDouble())
        putArray(aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()), Arguments.fromList(snapshot.ibe4a07ab3ef1()))
        putArray(aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()), Arguments.fromList(snapshot.v5c33d03bdd71()))
      }
    )
  }

  @ReactMethod
  override fun startTrafficMonitor(intervalMs: Double, promise: Promise) {
    trafficReporter.i276c15550720(intervalMs, promise)
  }

  @ReactMethod
  override fun stopTrafficMonitor(promise: Promise) {
    trafficReporter.v3aa99aac5aae(promise)
  }

  @ReactMethod
  override fun getTrafficStats(promise: Promise) {
    trafficReporter.m65dcdab473b0(promise)
  }

  @ReactMethod
  override fun addSessionBypassTargets(
    sourceApps: ReadableArray,
    appIds: ReadableArray,
    promise: Promise,
  ) {
    try {
      // Both arrays go through uq0.i716e93cc6eea first, and whatever the store call returns
      // resolves the promise as is.
      val snapshot = em.mb53ae47dafb9.m65dcdab473b0(
        uq0.i716e93cc6eea(sourceApps),
        uq0.i716e93cc6eea(appIds),
      )
      promise.resolve(snapshot)
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.mbf1f83317cc4(error.message))
    }
  }

  @ReactMethod
  override fun addSessionBypassTargetsFromInputs(inputs: ReadableArray, promise: Promise) {
    try {
      // The same store call as addSessionBypassTargets, but both lists come from the one object
      // e8.v06dfd2f94f4d builds from a single input array.
      val normalized = e8.v06dfd2f94f4d(uq0.i716e93cc6eea(inputs))
      val snapshot = em.mb53ae47dafb9.m65dcdab473b0(
        normalized.ibe4a07ab3ef1(),
        normalized.v5c33d03bdd71(),
      )
      promise.resolve(snapshot)
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.mbf1f83317cc4(error.message))
    }
  }

  @ReactMethod
  override fun clearSessionBypassTargets(promise: Promise) {
    try {
      promise.resolve(em.mb53ae47dafb9.i276c15550720())
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.mbf1f83317cc4(error.message))
    }
  }

  @ReactMethod
  override fun buildNodeVpnConfig(input: ReadableMap, promise: Promise) {
    try {
      // The result of e8.v5c33d03bdd71 is copied into a native map before it crosses the bridge.
      promise.resolve(Arguments.makeNativeMap(e8.v5c33d03bdd71(input, reactApplicationContext)))
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      kl.ibe4a07ab3ef1(promise, vq0.i276c15550720.mbf1f83317cc4(error.message))
    }
  }

  @ReactMethod
  override fun getLastError(promise: Promise) {
    // Always resolves null.
    promise.resolve(null)
  }

  @ReactMethod
  override fun stop(promise: Promise) {
    try {
      val intent = Intent(reactApplicationContext, vpnServiceClass).apply {
        action = em.m9970017c5672
      }
      a30.v16952b0edc16(reactApplicationContext, intent)

      Thread {
        try {
          // The return value is ignored here, unlike in updateWithConfig.
          hm0.i276c15550720(reactApplicationContext)
          statusBridge.mf8a7e98519f7(0L)
          mainHandler.post {
            kl.v5c33d03bdd71(promise, im0.v16952b0edc16.i716e93cc6eea())
          }
        } catch (error: Exception) {
          Log.w(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
          statusBridge.mf8a7e98519f7(0L)
          mainHandler.post {
            kl.v5c33d03bdd71(promise, im0.v16952b0edc16.i716e93cc6eea())
          }
        }
      }.start()
    } catch (error: Exception) {
      Log.e(NAME, aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf()) + error.message, error)
      statusBridge.mf8a7e98519f7(0L)
      kl.v5c33d03bdd71(promise, im0.v16952b0edc16.i716e93cc6eea())
    }
  }

  companion object {
    /**
     * Links the consent dialog launched by prepare to the check in onActivityResult.
     */
    const val REQUEST_CODE_PREPARE_VPN = 4243
    @JvmField
    val NAME = aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
    @JvmField
    val KEY_STATE = aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
    @JvmField
    val KEY_ERROR = aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
    private val EVENT_STATUS_CHANGE = aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
    private val EVENT_TRAFFIC_UPDATE = aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())
    private val PREFS_NAME = aa0.ibe4a07ab3ef1(byteArrayOf(), byteArrayOf())

    /**
     * Lets other code open the same preferences file this module watches without exposing the
     * private field.
     */
    fun prefsName(): String = PREFS_NAME
  }
}
