/*
 * Bridges React Native to Android's system package installer so JavaScript can check the
 * unknown-sources permission, open its settings page and install an APK. installApk checks the
 * permission, turns the path or URI into a FileProvider content URI, and starts the installer for
 * a result. The activity listener settles the stored promise when the installer returns.
 * pendingInstallPromise is the state shared across these steps, and it allows one install in
 * flight at a time.
 */
package com.elnonix.appupdater

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.io.File

@ReactModule(name = AppUpdaterModule.NAME)
class AppUpdaterModule(
  private val reactContext: ReactApplicationContext
) : NativeAppUpdaterSpec(reactContext) {

  companion object {
    const val NAME = "AppUpdater"
    /**
     * Ties the installer launch in installApk to the listener, which ignores results carrying any
     * other request code.
     */
    private const val REQUEST_CODE_INSTALL_APK = 9322
    private const val MIME_APK = "application/vnd.android.package-archive"
  }

  /**
   * Set only just before the installer starts. It is cleared when a result arrives, when the start
   * throws, or on invalidate; while it is non-null, installApk rejects new calls.
   */
  @Volatile
  private var pendingInstallPromise: Promise? = null

  private val activityListener = object : ActivityEventListener {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != REQUEST_CODE_INSTALL_APK) return
      val promise = pendingInstallPromise ?: return
      // Cleared before resolving so the next installApk call is accepted even if resolve triggers
      // new JavaScript work.
      pendingInstallPromise = null

      val result = Arguments.createMap()
      when (resultCode) {
        Activity.RESULT_OK -> result.putString("status", "success")
        Activity.RESULT_CANCELED -> result.putString("status", "cancelled")
        else -> {
          result.putString("status", "failed")
          result.putString("errorCode", "UNKNOWN_RESULT")
          result.putString("message", "系统安装器返回未知结果 (resultCode=$resultCode)")
        }
      }
      promise.resolve(result)
    }

    override fun onNewIntent(intent: Intent?) {
      // no-op
    }
  }

  init {
    reactContext.addActivityEventListener(activityListener)
  }

  override fun getName(): String = NAME

  @ReactMethod(isBlockingSynchronousMethod = false)
  override fun canRequestPackageInstalls(promise: Promise) {
    try {
      // Before Android O there is no per-app install permission, so the answer is always true; a
      // thrown check resolves false instead of rejecting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val canRequest = reactContext.packageManager.canRequestPackageInstalls()
        promise.resolve(canRequest)
      } else {
        promise.resolve(true)
      }
    } catch (e: Exception) {
      // 出错时保守返回 false，让上层走引导授权分支
      promise.resolve(false)
    }
  }

  @ReactMethod
  override fun installApk(apkPathOrUri: String, options: ReadableMap?, promise: Promise) {
    if (pendingInstallPromise != null) {
      promise.reject("INSTALL_IN_PROGRESS", "已有安装流程进行中")
      return
    }

    // True only when the key is present, non-null and true; an absent or null option takes the
    // reject branch below.
    val requestPermission =
      options != null &&
        options.hasKey("requestPermissionIfNeeded") &&
        !options.isNull("requestPermissionIfNeeded") &&
        options.getBoolean("requestPermissionIfNeeded")

    val canInstall =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        reactContext.packageManager.canRequestPackageInstalls()

    if (!canInstall) {
      if (requestPermission) {
        // Resolves with status permission_required instead of rejecting, adding an errorCode only
        // when the settings screen could not be opened.
        val opened = openUnknownSourcesSettingsInternal()
        val result = Arguments.createMap()
        result.putString("status", "permission_required")
        if (!opened) {
          result.putString("errorCode", "OPEN_SETTINGS_FAILED")
          result.putString("message", "无法打开系统设置页面")
        }
        promise.resolve(result)
      } else {
        promise.reject("PERMISSION_REQUIRED", "未获得安装未知来源应用的授权")
      }
      return
    }

    try {
      val intent = buildInstallIntent(apkPathOrUri)
      val activity = currentActivity

      // Without an activity no result can come back, so the promise resolves "started" at once and
      // pendingInstallPromise stays null.
      if (activity == null) {
        // fallback：若 Activity 不可用，尝试直接 startActivity（仍然通过 URI 的读取授权走 system installer）
        reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val result = Arguments.createMap()
        result.putString("status", "started")
        promise.resolve(result)
        return
      }

      // Stored before the launch so the listener can find it; if the launch throws, the catch
      // clears it again.
      pendingInstallPromise = promise
      activity.startActivityForResult(intent, REQUEST_CODE_INSTALL_APK)
    } catch (e: Exception) {
      pendingInstallPromise = null
      promise.reject("INSTALL_FAILED_TO_START", e.message, e)
    }
  }

  @ReactMethod
  override fun openUnknownSourcesSettings(promise: Promise) {
    promise.resolve(openUnknownSourcesSettingsInternal())
  }

  @ReactMethod
  override fun addListener(eventName: String) {
    // RN NativeEventEmitter 需要该方法；当前不发送事件
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
    // RN NativeEventEmitter 需要该方法；当前不发送事件
  }

  override fun invalidate() {
    super.invalidate()
    reactContext.removeActivityEventListener(activityListener)
    // Settles any install still waiting so JavaScript is not left with a promise that never
    // completes.
    pendingInstallPromise?.reject("MODULE_INVALIDATED", "模块已卸载", null as Throwable?)
    pendingInstallPromise = null
  }

  private fun buildInstallIntent(apkPathOrUri: String): Intent {
    val uri = normalizeToUri(apkPathOrUri)
    return Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
      setDataAndType(uri, MIME_APK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Asks the installer to report a resultCode, which the listener maps to success, cancelled
      // or failed.
      putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }
  }

  private fun normalizeToUri(apkPathOrUri: String): Uri {
    val input = apkPathOrUri.trim()

    // Content URIs must come from this module's provider; for package com.x the authority must be
    // com.x.appupdater.fileprovider, otherwise installApk rejects with INSTALL_FAILED_TO_START.
    if (input.startsWith("content://")) {
      val uri = Uri.parse(input)
      val expectedAuthority = "${reactContext.packageName}.appupdater.fileprovider"
      if (uri.authority != expectedAuthority) {
        throw IllegalArgumentException("非法 content URI authority: ${uri.authority}")
      }
      return uri
    }

    val filePath = normalizeToFilePath(input)
    val file = File(filePath)
    // Missing files and directories both throw here, and installApk turns that into
    // INSTALL_FAILED_TO_START.
    if (!file.exists() || !file.isFile) {
      throw IllegalArgumentException("APK 文件不存在：$apkPathOrUri")
    }

    val authority = "${reactContext.packageName}.appupdater.fileprovider"

    return FileProvider.getUriForFile(reactContext, authority, file)
  }

  private fun normalizeToFilePath(apkPathOrUri: String): String {
    val input = apkPathOrUri.trim()
    if (input.startsWith("file://")) {
      val uri = Uri.parse(input)
      return uri.path ?: input.removePrefix("file://")
    }
    return input
  }

  private fun openUnknownSourcesSettingsInternal(): Boolean {
    return try {
      // From O on, this opens the per-app unknown-sources page for this package; older versions
      // open the general security settings. Any failure to start returns false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
          data = Uri.parse("package:${reactContext.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactContext.startActivity(intent)
        true
      } else {
        val intent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        reactContext.startActivity(intent)
        true
      }
    } catch (e: Exception) {
      false
    }
  }
}
