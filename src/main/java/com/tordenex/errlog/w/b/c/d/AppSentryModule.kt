/*
 * Forwards error reports, messages, breadcrumbs, user identity, tags and extras from the React
 * Native bridge to the Sentry Android SDK. Every bridge method turns plain string arguments into
 * Sentry objects or scope changes and hands them to the static Sentry API, so init must run before
 * the other calls take effect. Level strings from JS go through one shared mapper, and empty
 * strings mean "leave unset" for the optional fields.
 */
package com.tordenex.errlog.w.b.c.d

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.tordenex.errlg.d.NativeAppSentrySpec
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import org.json.JSONObject

@ReactModule(name = AppSentryModule.NAME)
class AppSentryModule(reactContext: ReactApplicationContext) :
  NativeAppSentrySpec(reactContext) {

  override fun getName(): String = NAME

  /**
   * Matching is exact and case-sensitive, and anything unknown becomes INFO: "warning" maps to
   * WARNING, but "WARNING" or "warn" maps to INFO.
   */
  private fun parseSentryLevel(level: String): SentryLevel =
    when (level) {
      "debug" -> SentryLevel.DEBUG
      "info" -> SentryLevel.INFO
      "warning" -> SentryLevel.WARNING
      "error" -> SentryLevel.ERROR
      "fatal" -> SentryLevel.FATAL
      else -> SentryLevel.INFO
    }

  @ReactMethod
  override fun init(dsn: String, environment: String, release: String, debug: Boolean) {
    SentryAndroid.init(reactApplicationContext.applicationContext) { options ->
      options.dsn = dsn
      // An empty environment or release leaves the SDK's own default in place rather than sending
      // an empty value.
      if (environment.isNotEmpty()) options.environment = environment
      if (release.isNotEmpty()) options.release = release
      options.isDebug = debug
      options.isEnableNdk = true
    }
  }

  @ReactMethod
  override fun captureException(message: String, stackTrace: String, fatal: Boolean) {
    val throwable = RuntimeException(message)
    if (stackTrace.isNotEmpty()) {
      // Drop the native stack; the JS stack trace is attached as an extra instead
      throwable.stackTrace = arrayOf()
    }
    // The extras are written to the scope, not only to this event, so they stay on later events
    // until they are overwritten.
    Sentry.configureScope { scope ->
      scope.setExtra("js_stack_trace", stackTrace)
      scope.setExtra("fatal", fatal.toString())
    }
    Sentry.captureException(throwable)
  }

  @ReactMethod
  override fun captureMessage(message: String, level: String) {
    Sentry.captureMessage(message, parseSentryLevel(level))
  }

  @ReactMethod
  override fun addBreadcrumb(message: String, category: String, level: String, data: String) {
    val breadcrumb = Breadcrumb()
    breadcrumb.message = message
    if (category.isNotEmpty()) breadcrumb.category = category
    breadcrumb.level = parseSentryLevel(level)
    // Each top-level value is stored as a string. For example, {"a":1,"b":{"c":2}} gives data
    // a="1" and b="{\"c\":2}". If the JSON fails to parse, the breadcrumb is still recorded, but
    // without any data.
    if (data.isNotEmpty()) {
      try {
        val jsonObj = JSONObject(data)
        for (key in jsonObj.keys()) {
          breadcrumb.setData(key, jsonObj.get(key).toString())
        }
      } catch (_: Exception) {
        // Ignore malformed JSON
      }
    }
    Sentry.addBreadcrumb(breadcrumb)
  }

  @ReactMethod
  override fun setUser(id: String, email: String?, username: String?) {
    val user = User()
    // The id is always set, even when it is empty. A null or empty email or username is left
    // unset.
    user.id = id
    if (!email.isNullOrEmpty()) user.email = email
    if (!username.isNullOrEmpty()) user.username = username
    Sentry.setUser(user)
  }

  @ReactMethod
  override fun clearUser() {
    // A null user removes the identity from all later events.
    Sentry.setUser(null)
  }

  @ReactMethod
  override fun setTag(key: String, value: String) {
    Sentry.configureScope { scope -> scope.setTag(key, value) }
  }

  @ReactMethod
  override fun setExtra(key: String, value: String) {
    Sentry.configureScope { scope -> scope.setExtra(key, value) }
  }

  companion object {
    const val NAME = "AppSentry"
  }
}
