/*
 * A React Native module for local notifications: it reports and requests the notification
 * permission, creates channels, shows notifications at once, and schedules or cancels alarms that
 * fire PushNotificationAlarmReceiver. Each scheduled id is kept in a private SharedPreferences
 * set, so cancelAll can rebuild each alarm's PendingIntent from the same receiver class and
 * NotificationChannels.requestCode(id). Press events arrive in activity intents, at launch or
 * through onNewIntent. captureIntent sends each one to JS as "onPress" when a listener is
 * registered, or holds the latest one for getInitialPressEvent, which hands it out once. One
 * permission request at a time shares a single pending promise, which permissionListener resolves.
 */
package com.tordenex.msgpush.e.f.g.h.i.j

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.lanrozo.NativePushNotificationSpec
import com.lanrozo.PushNotificationAlarmReceiver
import org.json.JSONObject
import support.NotificationChannels
import support.NotificationSupport
import support.isEmptyValue
import kotlin.math.max

@ReactModule(name = PushNotificationModule.NAME)
class PushNotificationModule(reactContext: ReactApplicationContext) :
  NativePushNotificationSpec(reactContext), ActivityEventListener {

  companion object {
    const val NAME = "PushNotification"

    private const val EVENT_PRESS = "onPress"
    /**
     * Only permission results carrying this code resolve the pending promise; results for other
     * codes are passed over by returning false.
     */
    private const val REQUEST_CODE_POST_NOTIFICATIONS = 32001
  }

  /**
   * Opened lazily on first use; holds the "asked_once" flag and the "scheduled_ids" set.
   */
  private val prefs: SharedPreferences by lazy {
    reactApplicationContext.getSharedPreferences("push_notification_store", Context.MODE_PRIVATE)
  }
  /**
   * Number of JS subscriptions; captureIntent only checks whether it is above zero.
   */
  private var listenerCount = 0
  private var permissionPromise: Promise? = null
  /**
   * Holds one press event until JS reads it; a later capture overwrites it, and reading it clears
   * it.
   */
  private var initialPressEventJson: String? = null

  /**
   * Ignores the grant results and recomputes the status from system state, so the answer also
   * reflects whether notifications are enabled. The field is cleared before resolving so that
   * another request can start.
   */
  private val permissionListener = PermissionListener { requestCode, _, _ ->
    if (requestCode != REQUEST_CODE_POST_NOTIFICATIONS) return@PermissionListener false
    val promise = permissionPromise
    permissionPromise = null
    promise?.resolve(resolvePermissionStatus())
    true
  }

  init {
    reactApplicationContext.addActivityEventListener(this)
    // At construction listenerCount is still 0, so a press event in the launch intent is stored,
    // not emitted.
    captureIntent(currentActivity?.intent)
  }

  override fun getName(): String = NAME

  @ReactMethod
  override fun addListener(eventName: String) {
    listenerCount += 1
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
    // Floors at zero and truncates count: with listenerCount 1 and count 3.0 the result is 0, not
    // -2.
    listenerCount = max(0, listenerCount - count.toInt())
  }

  @ReactMethod
  override fun requestPermission(promise: Promise) {
    // Before Android 13 there is no runtime permission, so only the enabled state is reported.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      promise.resolve(resolvePermissionStatus())
      return
    }

    if (reactApplicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      promise.resolve(resolvePermissionStatus())
      return
    }

    // With no activity, or one that cannot request permissions, the call resolves "denied" without
    // prompting.
    val activity = currentActivity as? PermissionAwareActivity
    if (activity == null) {
      promise.resolve("denied")
      return
    }

    if (permissionPromise != null) {
      promise.reject("E_PERMISSION_REQUESTING", "permission request already in progress")
      return
    }

    permissionPromise = promise
    // Recorded before prompting so that resolvePermissionStatus can later tell "denied" apart from
    // "not-determined".
    prefs.edit().putBoolean("asked_once", true).apply()
    activity.requestPermissions(
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      REQUEST_CODE_POST_NOTIFICATIONS,
      permissionListener,
    )
  }

  @ReactMethod
  override fun getPermissionStatus(promise: Promise) {
    promise.resolve(resolvePermissionStatus())
  }

  @ReactMethod
  override fun createChannel(channelId: String, name: String, importance: Double, promise: Promise) {
    runCatching {
      // The importance Double from JS is truncated to Int.
      NotificationChannels.createChannel(reactApplicationContext, channelId, name, importance.toInt())
    }.onSuccess {
      promise.resolve(null)
    }.onFailure {
      promise.reject("E_CREATE_CHANNEL", it.message, it)
    }
  }

  @ReactMethod
  override fun cancel(id: String, promise: Promise) {
    runCatching {
      val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val alarmIntent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java)
      // FLAG_NO_CREATE returns the existing PendingIntent or null. It matches the one made in
      // schedule because the receiver component and request code are the same, and extras do not
      // take part in matching.
      val pendingIntent = PendingIntent.getBroadcast(
        reactApplicationContext,
        NotificationChannels.requestCode(id),
        alarmIntent,
        PendingIntent.FLAG_NO_CREATE or NotificationChannels.pendingFlags(),
      )
      if (pendingIntent != null) {
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
      }

      val manager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Also removes a notification already shown under the id derived from the same string.
      manager.cancel(NotificationChannels.notificationId(id))

      // Copied into a new set because the set returned by SharedPreferences must not be modified
      // in place.
      val ids = prefs.getStringSet("scheduled_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
      ids.remove(id)
      prefs.edit().putStringSet("scheduled_ids", ids).apply()
    }.onSuccess {
      promise.resolve(null)
    }.onFailure {
      promise.reject("E_CANCEL", it.message, it)
    }
  }

  @ReactMethod
  override fun cancelAll(promise: Promise) {
    runCatching {
      // Only ids recorded by schedule are cancelled; other alarms for the receiver are left alone.
      val ids = prefs.getStringSet("scheduled_ids", emptySet()) ?: emptySet()
      val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      for (id in ids) {
        val alarmIntent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
          reactApplicationContext,
          NotificationChannels.requestCode(id),
          alarmIntent,
          PendingIntent.FLAG_NO_CREATE or NotificationChannels.pendingFlags(),
        )
        if (pendingIntent != null) {
          alarmManager.cancel(pendingIntent)
          pendingIntent.cancel()
        }
      }

      val manager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Clears every notification this app has posted, including ones shown by display.
      manager.cancelAll()
      prefs.edit().putStringSet("scheduled_ids", emptySet()).apply()
    }.onSuccess {
      promise.resolve(null)
    }.onFailure {
      promise.reject("E_CANCEL_ALL", it.message, it)
    }
  }

  @ReactMethod
  override fun schedule(payloadJson: String, promise: Promise) {
    runCatching {
      val json = JSONObject(payloadJson)

      val id = json.optString("id")
      if (id.isEmptyValue()) throw IllegalArgumentException("id is required")

      val trigger = json.optJSONObject("trigger") ?: throw IllegalArgumentException("trigger is required")
      val triggerType = trigger.optString("type")
      if (triggerType != "timestamp") throw IllegalArgumentException("only timestamp trigger is supported")

      // Checked first so that a missing or null value gets its own message rather than the
      // JSONException that getLong would throw.
      if (!trigger.has("timestampMs") || trigger.isNull("timestampMs")) {
        throw IllegalArgumentException("timestampMs is required")
      }
      val timestampMs = trigger.getLong("timestampMs")
      if (timestampMs <= 0L) throw IllegalArgumentException("timestampMs must be positive")

      // Passed to the receiver only; the alarm set here fires once.
      val repeats = trigger.optBoolean("repeats", false)

      val alarmManager = reactApplicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // The full payload travels in the extras so the receiver can build the notification when the
      // alarm fires.
      val alarmIntent = Intent(reactApplicationContext, PushNotificationAlarmReceiver::class.java).apply {
        putExtra("push_payload_json", payloadJson)
        putExtra("push_notification_id", id)
        putExtra("push_repeats", repeats)
      }

      // Scheduling the same id again matches this PendingIntent; FLAG_UPDATE_CURRENT replaces its
      // extras, and setting the alarm again replaces the earlier one.
      val pendingIntent = PendingIntent.getBroadcast(
        reactApplicationContext,
        NotificationChannels.requestCode(id),
        alarmIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or NotificationChannels.pendingFlags(),
      )

      alarmManager.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        max(timestampMs, System.currentTimeMillis()),
        pendingIntent,
      )

      // The set keeps one entry per id, so scheduling the same id twice leaves one entry.
      val ids = prefs.getStringSet("scheduled_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
      ids.add(id)
      prefs.edit().putStringSet("scheduled_ids", ids).apply()
    }.onSuccess {
      promise.resolve(null)
    }.onFailure {
      promise.reject("E_SCHEDULE", it.message, it)
    }
  }

  @ReactMethod
  override fun display(payloadJson: String, promise: Promise) {
    runCatching {
      NotificationChannels.display(reactApplicationContext, payloadJson)
    }.onSuccess {
      promise.resolve(null)
    }.onFailure {
      promise.reject("E_DISPLAY", it.message, it)
    }
  }

  @ReactMethod
  override fun getInitialPressEvent(promise: Promise) {
    // Read and clear: the first call gets the stored event, and a second call resolves null.
    val pending = initialPressEventJson
    initialPressEventJson = null
    promise.resolve(pending)
  }

  /**
   * Example: on Android 13 with the permission granted but notifications turned off in settings,
   * granted is false, and the result is "denied" if asked_once is set, else "not-determined".
   */
  private fun resolvePermissionStatus(): String {
    val notificationsEnabled = NotificationSupport.from(reactApplicationContext).areNotificationsEnabled()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return if (notificationsEnabled) "granted" else "denied"
    }

    val granted =
      reactApplicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED &&
        notificationsEnabled

    if (granted) return "granted"

    val asked = prefs.getBoolean("asked_once", false)
    return if (asked) "denied" else "not-determined"
  }

  override fun onNewIntent(intent: Intent) {
    captureIntent(intent)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

  // Emits the press event right away if JS is listening, otherwise keeps it for getInitialPressEvent.
  private fun captureIntent(intent: Intent?) {
    // The extra is removed so that capturing the same intent again yields nothing and the event is
    // not delivered twice.
    val pressEvent = intent?.getStringExtra("push_press_event_json") ?: return
    intent.removeExtra("push_press_event_json")
    if (listenerCount > 0) {
      emitPressEvent(pressEvent)
    } else {
      initialPressEventJson = pressEvent
    }
  }

  private fun emitPressEvent(payloadJson: String) {
    // A payload that fails to parse is dropped without an event.
    val payload = parsePressEvent(payloadJson) ?: return
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_PRESS, payload)
  }

  private fun parsePressEvent(payloadJson: String): WritableMap? {
    return runCatching {
      val json = JSONObject(payloadJson)
      val payload = Arguments.createMap()
      payload.putString("id", json.optString("id"))
      if (json.has("actionId") && !json.isNull("actionId")) {
        payload.putString("actionId", json.optString("actionId"))
      }
      // Missing fields fall back to the source "press" and to the current time for pressedAt.
      payload.putString("source", json.optString("source", "press"))
      payload.putDouble("pressedAt", json.optDouble("pressedAt", System.currentTimeMillis().toDouble()))

      val jsonData = json.optJSONObject("data") ?: JSONObject()
      val data = Arguments.createMap()
      val keys = jsonData.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        // Every data value is sent to JS as a string; a nested object arrives as its JSON text.
        data.putString(key, jsonData.optString(key))
      }
      payload.putMap("data", data)
      payload
    }.getOrNull()
  }
}
