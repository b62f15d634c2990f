package live.xproject.xplay.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.xproject.xplay.R

/** Checks for a newer version while the app runs and posts a notification once per version. */
object UpdateNotifier {
    private const val CHANNEL = "updates"
    private const val NOTIFICATION_ID = 7301
    private const val EVERY_MS = 6 * 3_600_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** Starts the periodic check once; later calls while it runs do nothing. */
    @Synchronized fun schedule(app: Context) {
        if (job?.isActive == true) return
        val ctx = app.applicationContext
        job = scope.launch {
            while (isActive) { checkNow(ctx); delay(EVERY_MS) }
        }
    }

    /** One check: notifies when a newer version is out that was not notified before. */
    suspend fun checkNow(context: Context) {
        val info = UpdateManager.check() ?: return
        if (!UpdateManager.isNewer(info)) return
        val prefs = makerPrefs(context)
        if (prefs.getLong("update_notified", 0L) == info.versionCode) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.update_notify_title))
            .setContentText(context.getString(R.string.update_notify_text, info.versionName))
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        // Without the notification permission there is nothing to post.
        if (runCatching { nm.notify(NOTIFICATION_ID, builder.build()) }.isSuccess) {
            prefs.edit().putLong("update_notified", info.versionCode).apply()
        }
    }
}
