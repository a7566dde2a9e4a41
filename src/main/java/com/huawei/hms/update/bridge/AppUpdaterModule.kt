/*
 * Connects a React Native caller to Android package installation. It checks whether this app may
 * install packages and opens the matching settings screen. It reads the package name, version and
 * a stream id from an APK archive, and passes APK installs to AppUpdateManager. installApk and
 * onActivityResult share two volatile fields, the pending promise and the APK path, which
 * invalidate rejects and clears at teardown. The module registers itself as an activity-event
 * listener when constructed and unregisters in invalidate, so install results reach
 * onActivityResult only during that span.
 */
package com.huawei.hms.update.bridge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.io.File

/**
 * React Native module for APK installation.
 */
@ReactModule(name = "AppUpdater")
class AppUpdaterModule(private val reactContext: ReactApplicationContext) :
    NativeAppUpdaterSpec(reactContext),
    ActivityEventListener {

    companion object {
        @JvmField
        val NAME: String = StringFog.decrypt(byteArrayOf(), byteArrayOf())
        /**
         * onActivityResult compares against this value and returns early for every other request
         * code.
         */
        const val REQUEST_CODE_INSTALL_APK = 9322
        @JvmField
        val MIME_APK: String = StringFog.decrypt(byteArrayOf(), byteArrayOf())
        // meta-data 键，同时也是 BuildConfig 字段名
        private val META_KEY: String = StringFog.decrypt(byteArrayOf(), byteArrayOf())
    }

    // For managing asynchronous promise calls
    @Volatile
    private var pendingInstallPromise: Promise? = null

    // For storing the APK path during activity result handling
    @Volatile
    private var pendingInstallApkPath: String? = null

    // 懒加载 AppUpdateManager
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManager(reactContext) }

    /**
     * Registration links activity results to this instance; invalidate removes it, so each module
     * instance stays listed until invalidate runs.
     */
    init {
        // Register ActivityEventListener
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = NAME

    @ReactMethod
    override fun installApk(apkPath: String, installOptions: ReadableMap?, promise: Promise) {
        Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + apkPath)

        // Prevent multiple promise overwrites
        if (pendingInstallPromise != null) {
            // A second call made while a promise is still pending is rejected at once, and the
            // first promise is left untouched.
            promise.reject(
                StringFog.decrypt(byteArrayOf(), byteArrayOf()),
                StringFog.decrypt(byteArrayOf(), byteArrayOf())
            )
            return
        }

        // Store pending install info
        pendingInstallPromise = promise
        // Both fields are set before delegating, so an activity result delivered during
        // installUpdate can find the path and promise.
        pendingInstallApkPath = apkPath

        // Delegate to AppUpdateManager
        val apkFile = File(apkPath)
        // The caller's promise goes straight to AppUpdateManager, which is left to resolve or
        // reject it.
        appUpdateManager.installUpdate(apkFile, promise)

        // Clear pending install info
        pendingInstallPromise = null
        // The fields are cleared as soon as installUpdate returns, so they are non-null only while
        // that call is running.
        pendingInstallApkPath = null
    }

    @ReactMethod
    override fun canRequestPackageInstalls(promise: Promise) {
        Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        val canRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // runCatching turns any exception from the query into false, so the promise always
            // resolves and is never rejected here.
            runCatching { reactContext.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
        } else {
            true // Below Android 8.0, no special permission is required
        }
        Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + canRequest)
        promise.resolve(canRequest)
    }

    @ReactMethod
    override fun openUnknownSourcesSettings(promise: Promise) {
        Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))
        val opened = openUnknownSourcesSettingsInternal()
        Log.i(
            NAME,
            StringFog.decrypt(byteArrayOf(), byteArrayOf()) +
                if (opened) {
                    StringFog.decrypt(byteArrayOf(73, -60, -41, -50, 10, -4), byteArrayOf())
                } else {
                    StringFog.decrypt(byteArrayOf(-120, -59, 34, 53, -34, -77), byteArrayOf())
                }
        )
        // Failure to open any settings screen resolves with false rather than rejecting.
        promise.resolve(opened)
    }

    @ReactMethod
    override fun getPackageName(promise: Promise) {
        // Resolve immediately with the current context package name.
        promise.resolve(reactContext.packageName)
    }

    @ReactMethod
    override fun getApkPackageInfo(apkPath: String, promise: Promise) {
        try {
            // Read from the APK file itself.
            val pi: PackageInfo? = reactContext.packageManager.getPackageArchiveInfo(
                apkPath,
                PackageManager.GET_META_DATA
            )
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and
            // that is reported to JavaScript as null.
            if (pi == null) {
                promise.resolve(null)
                return
            }
            pi.applicationInfo?.apply {
                // Archive info carries no install location, so both paths are pointed at the APK
                // file itself.
                sourceDir = apkPath
                publicSourceDir = apkPath
            }

            // Prefer value injected from this RN build config; fallback to APK <meta-data>.
            var streamId: String? = readChannelFromBuildConfig()
            // The value from the build config wins; the APK meta-data is read only when that
            // lookup gives null.
            if (streamId == null) {
                try {
                    // A missing string entry becomes "" after the elvis operator, which sends
                    // control to the integer fallback below.
                    streamId = pi.applicationInfo?.metaData?.getString(META_KEY)?.trim() ?: ""
                    if (streamId.isEmpty()) {
                        // Bundle.getInt yields 0 for an absent key, so zero counts as "no value";
                        // a meta-data integer 42 gives streamId "42", while 0 leaves "".
                        val i = pi.applicationInfo?.metaData?.getInt(META_KEY)
                        if (i != null && i != 0) streamId = i.toString()
                    }
                } catch (e: Exception) {
                    // If getString throws, streamId stays null and is put into the map as null.
                    Log.w(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message)
                }
            }

            val map = Arguments.createMap().apply {
                putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), pi.packageName)
                // The long version code is sent as a double because JavaScript numbers are
                // doubles; version code 105 arrives as 105.0.
                putDouble(
                    StringFog.decrypt(byteArrayOf(), byteArrayOf()),
                    PackageInfoCompat.getLongVersionCode(pi).toDouble()
                )
                // A missing versionName is sent as an empty string rather than null.
                putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), pi.versionName ?: "")
                putString(StringFog.decrypt(byteArrayOf(), byteArrayOf()), streamId)
            }
            promise.resolve(map)
        } catch (e: Exception) {
            // Any failure while reading or building the map resolves with null, just like an
            // unparsable archive.
            Log.w(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + e.message)
            promise.resolve(null)
        }
    }

    /**
     * Read the injected config value from the app's generated BuildConfig class.
     */
    private fun readChannelFromBuildConfig(): String? {
        return runCatching {
            // The class name is built from the runtime package name, so only a class in that exact
            // package is found.
            val className = reactContext.packageName + StringFog.decrypt(byteArrayOf(), byteArrayOf())
            val clazz = Class.forName(className)
            val field = clazz.getField(META_KEY)
            // A field that is not a String, or that is blank after trimming, yields null, and the
            // caller then falls back to meta-data.
            val value = field.get(null) as? String
            value?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    /**
     * This method and removeListeners only log; the module keeps no listener registry.
     */
    @ReactMethod
    override fun addListener(eventName: String) {
        Log.d(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + eventName)
    }

    @ReactMethod
    override fun removeListeners(count: Double) {
        Log.d(
            NAME,
            StringFog.decrypt(byteArrayOf(), byteArrayOf()) + count +
                StringFog.decrypt(byteArrayOf(), byteArrayOf())
        )
    }

    /**
     * Open unknown app source settings page
     * @return Boolean indicating whether the settings page was successfully opened
     */
    @SuppressLint("QueryPermissionsNeeded")
    private fun openUnknownSourcesSettingsInternal(): Boolean {
        return try {
            // API 26 and later use a per-app settings URI built from this package name; older
            // versions open one general settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val uriString = StringFog.decrypt(byteArrayOf(), byteArrayOf()) + reactContext.packageName
                val uri = Uri.parse(uriString)
                val appDetails = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()), uri)

                // 先检查 intent 是否可解析
                if (appDetails.resolveActivity(reactContext.packageManager) != null) {
                    return reactContext.safeStartActivity(appDetails)
                }

                // If the app detail page is unavailable, fallback to general settings
                val settingsFallback = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
                return reactContext.safeStartActivity(settingsFallback)
            } else {
                // Android 7.1 and below: system settings page
                val settings = Intent(StringFog.decrypt(byteArrayOf(), byteArrayOf()))
                return reactContext.safeStartActivity(settings)
            }
        } catch (_: Exception) {
            // Any exception while building or resolving an intent gives false, which matches the
            // failure result of starting an activity.
            false
        }
    }

    /**
     * Handle activity result for package installer
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(
            NAME,
            StringFog.decrypt(byteArrayOf(), byteArrayOf()) + requestCode +
                StringFog.decrypt(byteArrayOf(), byteArrayOf()) + resultCode
        )

        // Check our request code
        if (requestCode != REQUEST_CODE_INSTALL_APK) {
            return
        }

        // Each volatile field is copied into a local once, so the null check and the call use the
        // same values even if invalidate clears them in between.
        val apkPath = pendingInstallApkPath
        val promise = pendingInstallPromise

        // When installApk has already cleared the fields, the result is only logged and no install
        // call is made.
        if (apkPath != null && promise != null) {
            // Delegate to AppUpdateManager to handle the installation result
            Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()) + apkPath)
            val apkFile = File(apkPath)
            appUpdateManager.installUpdate(apkFile, promise)
        }
    }

    // Required by ActivityEventListener
    override fun onNewIntent(intent: Intent) {}

    /**
     * Clear resources when module is unloaded
     */
    override fun invalidate() {
        // The pending promise is rejected before the fields are cleared, so a JavaScript caller
        // waiting on an install is settled and not left hanging.
        super.invalidate()
        Log.i(NAME, StringFog.decrypt(byteArrayOf(), byteArrayOf()))

        // Clear pending promise
        pendingInstallPromise?.reject(
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
            StringFog.decrypt(byteArrayOf(), byteArrayOf()),
            null as Throwable?
        )
        // Once cleared, any later activity result passes the request-code check but finds no
        // pending path or promise, so it does nothing.
        pendingInstallPromise = null
        pendingInstallApkPath = null

        // Unregister ActivityEventListener
        reactContext.removeActivityEventListener(this)
    }
}
