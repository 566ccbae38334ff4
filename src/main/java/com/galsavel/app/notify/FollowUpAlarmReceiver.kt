/*
 * Turns a broadcast carrying a phone number into a high-priority reminder notification. Tapping it
 * opens the main screen, and its Call button opens the dialler. The number's hash keys both the
 * request codes and the notification id, so each number has one reminder slot.
 */
package com.galsavel.app.notify

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galsavel.app.MainActivity
import com.galsavel.app.R

/**
 * Shows the follow-up reminder notification for the number passed in the intent extras.
 */
class FollowUpAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the phone extra is missing, the receiver returns and shows nothing; name and note are
        // optional.
        val phone = intent.getStringExtra("phone") ?: return
        val name = intent.getStringExtra("name")
        val note = intent.getStringExtra("note")
        // A missing or blank name falls back to the number, so name "" with phone "555" gives the
        // title "Follow-up due: 555".
        val personName = name?.takeIf { it.isNotBlank() } ?: phone

        // Tap the notification → open the app.
        val openIntent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingOpen = PendingIntent.getActivity(context, phone.hashCode(), openIntent, piFlags)

        // Call action → open the dialler with the number pre-filled (no CALL_PHONE permission needed).
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Adding 1 gives the call action a request code separate from the open action's for the
        // same number.
        val pendingCall = PendingIntent.getActivity(context, phone.hashCode() + 1, callIntent, piFlags)

        // The collapsed text shows the note if there is one, else a generic prompt. The expanded
        // text always names the person and number.
        val text = if (!note.isNullOrBlank()) note else "Time to call $phone"
        val notification: Notification = NotificationCompat
            .Builder(context, FollowUpReminder.CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Follow-up due: $personName")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(buildString {
                append("Time to call $personName ($phone).")
                if (!note.isNullOrBlank()) append("\n📝 $note")
            }))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingOpen)
            .addAction(R.drawable.ic_launcher_foreground, "Call", pendingCall)
            .build()

        val nm = NotificationManagerCompat.from(context)
        // When notifications are disabled, the reminder is dropped without any retry.
        if (nm.areNotificationsEnabled()) {
            // Reusing the number's hash as the id means a newer reminder for the same number
            // replaces the shown one.
            nm.notify(phone.hashCode(), notification)
        }
    }
}
