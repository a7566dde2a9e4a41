package j

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * The notification helpers com.lanrozo.PushNotificationAlarmReceiver calls: showing a scheduled
 * payload, and the request code and PendingIntent flags of its alarm.
 */
object NotificationChannels {

    /** Shows the notification a payload describes: {"id", "title", "body", "channelId"}. */
    fun show(context: Context, payloadJson: String) {
        val json = JSONObject(payloadJson)
        val channelId = json.optString("channelId", "default")
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(json.optString("title"))
            .setContentText(json.optString("body"))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(requestCode(json.optString("id")), notification)
    }

    /** One request code per notification id, so rescheduling an id replaces its alarm. */
    fun requestCode(id: String): Int = id.hashCode()

    fun flags(): Int = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
}
