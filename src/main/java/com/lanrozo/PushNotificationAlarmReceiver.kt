/*
 * Shows a notification when an alarm broadcast arrives with its payload extras, then either
 * removes a one-shot notification's id from the "scheduled_ids" set in shared preferences or
 * schedules the same broadcast again a day later. The rescheduled intent carries the same payload
 * and id with the repeats flag set to true, so a repeating alarm re-arms itself on each delivery.
 */
package com.lanrozo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import j.NotificationChannels

class PushNotificationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // If the payload or the id is missing, handling stops here: nothing is shown and nothing
        // is rescheduled.
        val payloadJson = intent.getStringExtra("push_payload_json") ?: return
        val notificationId = intent.getStringExtra("push_notification_id") ?: return
        val repeats = intent.getBooleanExtra("push_repeats", false)

        // Failures while showing the notification are ignored.
        runCatching { NotificationChannels.show(context, payloadJson) }

        val prefs = context.getSharedPreferences("push_notification_store", Context.MODE_PRIVATE)
        if (!repeats) {
            // The set from getStringSet must not be changed in place, so a mutable copy is edited
            // and written back; removing an id that is not present leaves the set unchanged.
            val scheduled = (prefs.getStringSet("scheduled_ids", emptySet()) ?: emptySet()).toMutableSet()
            scheduled.remove(notificationId)
            prefs.edit().putStringSet("scheduled_ids", scheduled).apply()
            return
        }

        // Repeating notifications are rescheduled one day ahead.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Measured from delivery time, not the previous trigger, so delays accumulate.
        val repeatedTrigger = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY
        val repeatedIntent = Intent(context, PushNotificationAlarmReceiver::class.java).apply {
            putExtra("push_payload_json", payloadJson)
            putExtra("push_notification_id", notificationId)
            putExtra("push_repeats", true)
        }
        // Reusing the request code derived from the id, together with FLAG_UPDATE_CURRENT, lets a
        // matching PendingIntent receive the new extras instead of a second one being created.
        val repeatedPendingIntent = PendingIntent.getBroadcast(
            context,
            NotificationChannels.requestCode(notificationId),
            repeatedIntent,
            NotificationChannels.flags() or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This call can fire while the device is idle, but it is inexact, so the actual delivery
        // may come later than repeatedTrigger.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            repeatedTrigger,
            repeatedPendingIntent,
        )
    }
}
