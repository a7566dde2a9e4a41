package com.galdalio.clash.levellog

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Process
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.galdalio.clash.R

/**
 * Behaviour log collection. While it runs, this process's logcat lines go to the app's log file
 * (AppLog → LogFileWriter), the file SettingActivity uploads. NewAccFragment starts it with the
 * acceleration and stops it with it; SettingActivity stops it before the upload; LogcatActivity
 * starts and binds it. The binder hands back the service itself through queryLocalInterface("").
 */
class LogcatService : Service(), IInterface {

    private val binder = Binder().also { it.attachInterface(this, "") }

    private var reader: Thread? = null

    private var logcat: java.lang.Process? = null

    override fun asBinder(): IBinder = binder

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so the notification must be up at once.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
        if (reader == null) {
            reader = Thread({ collect() }, "LogcatService").apply { start() }
        }
        return START_NOT_STICKY
    }

    private fun collect() {
        try {
            val process = ProcessBuilder("logcat", "-v", "time", "--pid=${Process.myPid()}")
                .redirectErrorStream(true).start()
            logcat = process
            process.inputStream.bufferedReader().forEachLine { AppLog.i("logcat", it) }
        } catch (e: Exception) {
            AppLog.i("LogcatService", "logcat unavailable: $e")
        }
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL, getText(R.string.set_log_channel), NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getText(R.string.set_log_collecting))
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        logcat?.destroy()
        reader?.interrupt()
        reader = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "behavior_log_channel"
        private const val NOTIFICATION_ID = 0x10c
    }
}
