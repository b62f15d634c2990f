package live.xproject.xplay.core

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import live.xproject.xplay.R

/** Programme reminders: an alarm at the programme's start whose [ReminderReceiver] posts a notification. */
object Reminders {
    const val CHANNEL_ID = "reminders"
    private const val ACTION = "live.xproject.xplay.REMINDER"
    const val EXTRA_ID = "id"
    const val EXTRA_CHANNEL = "channel"
    const val EXTRA_TITLE = "title"

    /** The same programme on the same channel at the same time always gets the same id. */
    fun idFor(channel: String, title: String, at: Long): Int = "$channel|$title|$at".hashCode()

    /** Sets the alarm for [atMs]; false when that time has passed or no alarm could be set. */
    fun schedule(context: Context, atMs: Long, channel: String, title: String): Boolean {
        if (atMs <= System.currentTimeMillis()) return false
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        val id = idFor(channel, title, atMs)
        val intent = intent(context).putExtra(EXTRA_ID, id).putExtra(EXTRA_CHANNEL, channel).putExtra(EXTRA_TITLE, title)
        val pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return runCatching {
            // Exact alarms need the user's leave from Android 12 on; without it the alarm may come a little late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        }.isSuccess
    }

    /** Cancels the alarm of the reminder [id], if one is set. */
    fun cancel(context: Context, id: Int) {
        val pi = PendingIntent.getBroadcast(context, id, intent(context), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(pi)
        pi.cancel()
    }

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.reminders_channel), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /** Posts the notification for a programme that starts now; tapping it opens the app. */
    fun notify(context: Context, id: Int, channel: String, title: String) {
        ensureChannel(context)
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.reminder_starting, channel))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Without the notification permission the reminder is dropped quietly.
        runCatching { NotificationManagerCompat.from(context).notify(id, n) }
    }

    private fun intent(context: Context) = Intent(context, ReminderReceiver::class.java).setAction(ACTION)
}

/** Receives a reminder's alarm and posts its notification. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(Reminders.EXTRA_TITLE) ?: return
        Reminders.notify(
            context, intent.getIntExtra(Reminders.EXTRA_ID, 0),
            intent.getStringExtra(Reminders.EXTRA_CHANNEL).orEmpty(), title,
        )
    }
}
