package com.galsavel.app.notify

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.galsavel.app.R

/**
 * The device side of a follow-up: an alarm at its due time that fires [FollowUpAlarmReceiver], which posts
 * the reminder on the [CHANNEL] channel.
 */
object FollowUpReminder {
    /** The channel FollowUpAlarmReceiver posts on. */
    const val CHANNEL = "follow_up_reminders"

    /**
     * Sets the alarm for one follow-up. [key] (the follow-up's id, else the phone) keys the alarm, so scheduling
     * the same key again moves it. The channel is made first, so it exists before the alarm posts to it.
     */
    fun schedule(ctx: Context, key: String?, name: String?, phone: String?, note: String?, dueMillis: Long) {
        createChannel(ctx)
        val intent = Intent(ctx, FollowUpAlarmReceiver::class.java)
            .putExtra("phone", phone).putExtra("name", name).putExtra("note", note)
        val pending = PendingIntent.getBroadcast(
            ctx, (key ?: phone).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarms = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Without the exact-alarm grant (Android 12 and later) the alarm may come a few minutes late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueMillis, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueMillis, pending)
        }
    }

    /** Creates the reminders' channel; creating it again changes nothing. */
    fun createChannel(ctx: Context) {
        val channel = NotificationChannel(
            CHANNEL, ctx.getString(R.string.followup_channel_name), NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = ctx.getString(R.string.followup_channel_desc) }
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}
