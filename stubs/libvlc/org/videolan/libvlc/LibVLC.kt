// Stand-in for LibVLC, which can't run on a JVM (its Android natives don't load, and it then ends the process).
// It renders nothing: it keeps the player's state (media and its URL, options, slaves, play and pause, time,
// length, volume) and sends the events the app listens for. To play, it asks the media's URL on a background
// thread whether the stream answers (an error event if not) and then counts time on a timer while playing.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import kotlin.concurrent.thread
import kotlin.concurrent.timer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

class LibVLC(val context: Context, val options: List<String>) {
    var isReleased = false; private set
    fun release() { isReleased = true }
}

class Media(val vlc: LibVLC, val uri: Uri) : IMedia {
    val options = mutableListOf<String>()
    fun addOption(option: String) { options += option }
    /** Nothing is decoded here. */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}
    fun release() {}
}

class MediaPlayer(val vlc: LibVLC) {
    class Event(val type: Int, val buffering: Float = 0f) {
        companion object {
            const val Buffering = 0x103; const val Playing = 0x104; const val Paused = 0x105
            const val EndReached = 0x109; const val EncounteredError = 0x10a; const val TimeChanged = 0x10b
            const val LengthChanged = 0x111
        }
    }
    fun interface EventListener { fun onEvent(event: Event) }

    private val main = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var clock: Timer? = null
    private var opened = false
    /** Bumped by stop, so an answer or tick for an earlier start is dropped. */
    private var session = 0

    var media: Media? = null
        set(value) { stop(); field = value }
    val slaves = mutableListOf<IMedia.Slave>()
    private var views: VLCVideoLayout? = null
    var time = 0L
    var length = 0L; private set
    var volume = 100
    var isPlaying = false; private set
    var isReleased = false; private set

    fun setEventListener(listener: EventListener?) { this.listener = listener }
    private fun send(type: Int, buffering: Float = 0f) { listener?.onEvent(Event(type, buffering)) }

    fun play() {
        val m = media ?: return
        if (isPlaying) return
        if (opened) return start()
        val id = ++session
        send(Event.Buffering, 0f)
        thread(isDaemon = true) {
            // The byte length of a file (none for a live stream), or null when the stream does not answer.
            val answer = runCatching {
                (URL(m.uri.toString()).openConnection() as HttpURLConnection).run {
                    connectTimeout = 15_000; readTimeout = 15_000
                    m.options.firstOrNull { it.startsWith(":http-user-agent=") }
                        ?.let { setRequestProperty("User-Agent", it.substringAfter('=')) }
                    try { if (responseCode in 200..299) contentLengthLong else null } finally { disconnect() }
                }
            }.getOrNull()
            main.post {
                if (id != session) return@post
                if (answer == null) { send(Event.EncounteredError); return@post }
                opened = true
                // Nothing is decoded, so a file's length is taken at 1 Mbit/s.
                if (answer > 0) { length = answer * 8 / 1000; send(Event.LengthChanged) }
                send(Event.Buffering, 100f)
                start()
            }
        }
    }

    private fun start() {
        val id = session
        isPlaying = true
        send(Event.Playing)
        clock = timer(daemon = true, initialDelay = TICK, period = TICK) { main.post { tick(id) } }
    }

    private fun tick(id: Int) {
        if (id != session || !isPlaying) return
        time += TICK
        if (length in 1..time) { time = length; halt(); send(Event.EndReached) } else send(Event.TimeChanged)
    }

    private fun halt() { isPlaying = false; clock?.cancel(); clock = null }

    fun pause() { if (isPlaying) { halt(); send(Event.Paused) } }

    fun stop() { session++; halt(); opened = false; time = 0; length = 0 }

    fun addSlave(type: Int, uri: Uri, select: Boolean): Boolean { slaves += IMedia.Slave(type, uri.toString()); return true }

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, subtitles: Boolean, textureView: Boolean) { views = layout }
    fun detachViews() { views = null }

    fun release() { stop(); listener = null; isReleased = true }

    private companion object { const val TICK = 250L }
}
