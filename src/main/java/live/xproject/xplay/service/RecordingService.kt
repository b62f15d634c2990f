/*
 * Runs a foreground service that downloads one live stream over HTTP straight into a .ts file
 * until the stream ends or is cancelled. onStartCommand either cancels the running download or
 * queues a new record coroutine behind the previous one. record lists an in-progress entry, marks
 * the stream in RecordingController and copies the bytes. Its non-cancellable finally then writes
 * the final size and clears the marker. The volatile call field is the handle other threads use to
 * stop a download.
 */
package live.xproject.xplay.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.data.prefs.Recording
import live.xproject.xplay.data.prefs.RecordingStore
import live.xproject.xplay.data.remote.NetworkModule
import okhttp3.Call
import okhttp3.Request

/**
 * Records a live stream to a file in [RecordingStore.recordingsDir] while it runs in the
 * foreground, and lists it in the [RecordingStore]; the entry gets its size when it ends.
 */
class RecordingService : Service() {
    /**
     * SupervisorJob keeps one failed recording from cancelling the scope, so later starts can
     * still launch. The IO dispatcher suits record, which blocks on network and disk.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var call: Call? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action only cancels the download. The record coroutine then reaches its finally
        // block, which saves the size and clears the active stream.
        if (intent?.action == ACTION_STOP) { call?.cancel(); return START_NOT_STICKY }
        val url = intent?.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val channel = intent.getStringExtra(EXTRA_CHANNEL).orEmpty()
        val streamId = intent.getIntExtra(EXTRA_STREAM, 0)
        // Runs before any other work, because a service started with startForegroundService has to
        // enter the foreground promptly.
        startForeground(NOTIFICATION_ID, notification(channel))
        // One recording at a time: a new one ends the one running.
        call?.cancel()
        val previous = job
        // Joining the previous job first means the old entry is finished and call is cleared
        // before the new record sets call again.
        job = scope.launch { previous?.join(); record(url, title, streamId) }
        return START_NOT_STICKY
    }

    private suspend fun record(url: String, title: String, streamId: Int) {
        val store = RecordingStore(applicationContext)
        val id = UUID.randomUUID().toString()
        val file = File(store.recordingsDir(), "$id.ts")
        // Listed at once with inProgress true and size 0, so the entry exists while bytes are
        // still arriving.
        store.add(Recording(id, title, streamId, file.absolutePath, System.currentTimeMillis()))
        RecordingController.setActive(streamId)
        try {
            // Stored before execute, so a stop or a new start can cancel the call even while it is
            // still connecting.
            val c = NetworkModule.http.newCall(Request.Builder().url(url).build()).also { call = it }
            // Cancelling the call makes execute or the read throw. runCatching swallows that, any
            // network error and a null body, so every ending goes through finally.
            runCatching { c.execute().use { r -> r.body?.byteStream()?.use { input -> file.outputStream().use { input.copyTo(it) } } } }
        } finally {
            // NonCancellable lets the store update finish even after onDestroy has cancelled the
            // scope.
            withContext(NonCancellable) {
                store.finish(id, file.length())
                RecordingController.setActive(null)
                call = null
                if (currentCoroutineContext()[Job] === job) stopSelf()
            }
        }
    }

    private fun notification(channel: String) = run {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26 and above, and creating one that already
            // exists changes nothing.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW))
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(getString(R.string.recording_now, channel))
            .setOngoing(true)
            .build()
    }

    /**
     * Cancelling the call unblocks the thread that is blocked in copyTo. Cancelling the scope
     * alone does not interrupt that blocking read.
     */
    override fun onDestroy() { call?.cancel(); scope.cancel(); super.onDestroy() }

    companion object {
        private const val ACTION_STOP = "live.xproject.xplay.recording.STOP"
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CHANNEL = "channel"
        private const val EXTRA_STREAM = "streamId"
        private const val CHANNEL_ID = "recordings"
        private const val NOTIFICATION_ID = 4201

        fun start(context: Context, url: String, title: String, channel: String, streamId: Int) {
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CHANNEL, channel).putExtra(EXTRA_STREAM, streamId))
        }

        /**
         * Plain startService delivers the stop action to the service instance that is already
         * running.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_STOP))
        }
    }
}
