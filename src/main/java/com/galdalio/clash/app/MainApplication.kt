/*
 * Sets up process-wide state when the Android application starts: the static instance, key-value
 * storage, an analytics SDK, asynchronous file logging and a crash handler that logs before
 * passing the crash on. The companion object holds shared mutable state (the instance, the device
 * OAID and the current user) together with helpers. initUtil must run after onCreate, because it
 * reads the instance that onCreate assigns. It copies bundled geo files, registers notification
 * channels and starts the OAID lookup. restartApp relaunches the process once the user confirms.
 */
package com.galdalio.clash.app

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import androidx.core.content.ContextCompat

import com.baidu.mobads.action.BaiduAction
import com.pelvarel.vpn.common.Global
import com.pelvarel.vpn.common.compat.getCurrentProcessName
import com.pelvarel.vpn.common.log.Log
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IGetter
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.conf.Constants
import com.galdalio.clash.entity.UserData
import com.galdalio.clash.levellog.LogDispatcher
import com.galdalio.clash.levellog.LogEvent
import com.galdalio.clash.levellog.LogFileWriter
import com.galdalio.clash.levellog.LogLevel
import com.galdalio.clash.util.getClashDir
import com.galdalio.clash.view.dialog.DialogSureRestartChoose

import com.jakewharton.processphoenix.ProcessPhoenix

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class MainApplication : Application() {

    interface OnRestartButtonListener {

        fun enterButton()

        fun cancelButton()
    }

    companion object {

        /**
         * Assigned in onCreate, and reading app before that throws because the property is
         * lateinit.
         */
        private lateinit var mApp: MainApplication
        val app get() = mApp

        /**
         * Empty until the OAID lookup in initUtil completes, and it stays empty if the device is
         * unsupported or the lookup fails.
         */
        var OAID: String = ""

        var KEY2: String = ""
        var IV2: String = ""

        private const val SERVICE_CHANNEL = "profile_service_channel"
        private const val RESULT_CHANNEL = "profile_result_channel"
        private const val STATUS_CHANNEL = "profile_status_channel"

        /**
         * Held only in memory, so it is null after each process start until setUserInfo is called.
         */
        private var userBean: UserData? = null

        fun getUserInfo(): UserData? = userBean

        fun setUserInfo(bean: UserData) {
            Log.d("setUserInfo")
            userBean = bean
        }


        fun restartApp(activity: Activity, listener: OnRestartButtonListener) {

            val dialog = DialogSureRestartChoose(activity)

            if (!dialog.isShowing) {
                dialog.setOnTryButtonListener(object : DialogSureRestartChoose.OnTryButtonListener {
                    override fun tryButton() {
                        // The rebirth is scheduled 500 ms ahead on the main scope, so enterButton
                        // and dismiss below run before the process is replaced.
                        MainScope().launch {
                            delay(500)
                            ProcessPhoenix.triggerRebirth(activity)
                        }
                        listener.enterButton()
                        dialog.dismiss()
                    }

                    override fun cancel() {
                        listener.cancelButton()
                        dialog.dismiss()
                    }
                })
                dialog.show()
            }
        }

        /**
         * Renders the full stack trace, including causes, into one string so that it goes out as a
         * single debug log entry.
         */
        fun logException(e: Throwable) {
            val sWriter = StringWriter()
            val pWriter = PrintWriter(sWriter)
            e.printStackTrace(pWriter)
            val msg = sWriter.toString()
            Log.d("MainApplication logException==>$msg")
        }


        fun initUtil() {
            app?.let {
                DeviceIdentifier.register(mApp)
                getCurrentProcessName(it)
                it.extractGeoFiles()
                it.updateNotificationChannels()
                // The lookup is asynchronous, so OAID may still be empty when initUtil returns.
                if (DeviceID.supportedOAID(it)) {
                    DeviceID.getOAID(it, object : IGetter {
                        override fun onOAIDGetComplete(result: String) {
                            Log.d("onOAIDGetComplete $result")
                            OAID = result
                        }

                        override fun onOAIDGetError(error: Exception) {
                            error.printStackTrace()
                        }
                    })
                }
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        mApp = this
        Global.init(mApp)

        // MMKV must be initialized before any MMKV instance is used, and the returned value is its
        // root directory.
        val rootDir: String = MMKV.initialize(mApp)
        Logger.i("MMKV_ROOT_DIR:$rootDir")

        // Disable the log print function
        BaiduAction.setPrintLog(false)
        // Enable market referrer
        BaiduAction.enableMarketReferrer(true)
        // Initialize the SDK
        BaiduAction.init(mApp, Constants.USER_ACTION_SET_ID, Constants.APP_SECRET_KEY)
        // Activation interval in days
        BaiduAction.setActivateInterval(mApp, 7)


        // 初始化异步日志
        LogFileWriter.init(this)

        // 全局异常捕获
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before this one is installed so that it can still be
        // called. If there was none, this handler returns without ending the process itself.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            LogDispatcher.enqueue(
                LogEvent(System.currentTimeMillis(), LogLevel.ERROR, "Crash", "Uncaught exception", e)
            )
            // The event is only queued, so the crashing thread waits 200 ms to give the log writer
            // a chance to persist it before the process goes down.
            try { Thread.sleep(200) } catch (_: Exception) {}
            // then the previous handler ends the process as it would have without this one
            previousHandler?.uncaughtException(t, e)
        }
    }

    /**
     * Copies the bundled geo databases into the clash directory only when each file is absent. An
     * existing copy is therefore never replaced by newer assets, and the copy cost is paid only on
     * the first launch.
     */
    private fun extractGeoFiles() {
        getClashDir(this).mkdirs()

        val geoipFile = File(getClashDir(this), "geoip.metadb")

        if (!geoipFile.exists()) {
            geoipFile.outputStream().use {
                assets.open("geoip.metadb").use { asset -> asset.copyTo(it) }
            }
        }

        val geositeFile = File(getClashDir(this), "geosite.dat")

        if (!geositeFile.exists()) {
            geositeFile.outputStream().use {
                assets.open("geosite.dat").use { asset -> asset.copyTo(it) }
            }
        }
    }

    /**
     * Runs only if the runtime finalizes this object, which is not guaranteed while the process
     * lives.
     */
    fun finalize() {
        Global.destroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Channels exist only from API 26 on. Recreating an existing channel id updates its name but
     * keeps the importance it already has.
     */
    private fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = ContextCompat.getSystemService(app, NotificationManager::class.java)!!
            notificationManager.createNotificationChannels(
                listOf(
                    NotificationChannel(
                        STATUS_CHANNEL, app.getText(R.string.service_proxy),
                        NotificationManager.IMPORTANCE_LOW
                    ),
                    NotificationChannel(
                        RESULT_CHANNEL, app.getText(R.string.service_transproxy),
                        NotificationManager.IMPORTANCE_DEFAULT
                    ))
            )
            // Cleanup obsolete notification channels
            notificationManager.deleteNotificationChannel("service-nat")
        }
    }
}
