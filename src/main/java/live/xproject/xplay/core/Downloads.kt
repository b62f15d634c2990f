package live.xproject.xplay.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import live.xproject.xplay.data.remote.NetworkModule
import okhttp3.Request

/**
 * Movies and episodes saved to the app's storage for offline play. A download runs in an
 * app-wide scope, so it goes on when its screen is left; the list is kept in a file beside the
 * downloads, so [snapshot] still lists them after a restart.
 */
object Downloads {
    /** What the download is, as the downloads screen and the player show it. */
    @Serializable
    data class Meta(
        val title: String,
        val poster: String? = null,
        val ext: String? = null,
        val type: String = "vod",
        val contentId: Int = 0,
        val group: String? = null,
        val subtitle: String? = null,
        val episodeId: String? = null,
    )

    /** One download; [url] is the local file's URI, which the player opens. */
    @Serializable
    data class Row(
        val key: String,
        val url: String,
        val meta: Meta,
        val done: Boolean = false,
        val failed: Boolean = false,
        val percent: Int = 0,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(Row.serializer())
    private val rows = LinkedHashMap<String, Row>()
    private val jobs = HashMap<String, Job>()
    private var loaded = false

    /** One key per movie, or per episode of a series. */
    fun keyOf(type: String, contentId: Int, episodeId: String?): String =
        listOfNotNull(type, contentId.toString(), episodeId).joinToString("_")

    /** Beside, not inside, [DownloadUtil]'s cache folder: the cache deletes files it does not know. */
    private fun dir(context: Context) = File(context.filesDir, "offline").apply { mkdirs() }
    private fun listFile(context: Context) = File(dir(context), "downloads.json")

    /** Reads the saved list once; a download the process stopped before it ended counts as failed. */
    private fun ensureLoaded(context: Context) = synchronized(this) {
        if (loaded) return@synchronized
        loaded = true
        val saved = runCatching { json.decodeFromString(listSerializer, listFile(context).readText()) }.getOrDefault(emptyList())
        saved.forEach { rows[it.key] = if (it.done) it else it.copy(failed = true) }
    }

    private fun save(context: Context) = synchronized(this) {
        runCatching { listFile(context).writeText(json.encodeToString(listSerializer, rows.values.toList())) }
    }

    /** Changes the row if it is still listed; false when it was removed meanwhile. */
    private fun update(context: Context, key: String, persist: Boolean, change: (Row) -> Row): Boolean = synchronized(this) {
        val row = rows[key] ?: return@synchronized false
        rows[key] = change(row)
        if (persist) save(context)
        true
    }

    /** Starts fetching [url] into the app's storage; the same item again starts over. */
    fun add(context: Context, url: String, meta: Meta) {
        val ctx = context.applicationContext
        ensureLoaded(ctx)
        val key = keyOf(meta.type, meta.contentId, meta.episodeId)
        val file = File(dir(ctx), "$key.${meta.ext ?: "mp4"}")
        synchronized(this) {
            jobs.remove(key)?.cancel()
            rows.remove(key)
            rows[key] = Row(key, Uri.fromFile(file).toString(), meta)
            save(ctx)
            jobs[key] = scope.launch { fetch(ctx, key, url, file) }
        }
    }

    private suspend fun fetch(context: Context, key: String, url: String, file: File) {
        val part = File(file.path + ".part")
        try {
            NetworkModule.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code} for $url")
                val body = r.body ?: throw IOException("No body for $url")
                val total = body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            kotlin.coroutines.coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            // 100 is kept for the finished file.
                            if (total > 0) update(context, key, false) { it.copy(percent = (read * 100 / total).toInt().coerceAtMost(99)) }
                        }
                    }
                }
            }
            if (!part.renameTo(file)) throw IOException("Could not keep ${file.name}")
            if (!update(context, key, true) { it.copy(done = true, percent = 100) }) file.delete()
        } catch (e: Throwable) {
            part.delete()
            if (e is kotlinx.coroutines.CancellationException) throw e
            update(context, key, true) { it.copy(failed = true) }
        }
    }

    /** The download with this key, or null when there is none. */
    fun statusFor(context: Context, key: String): Row? {
        ensureLoaded(context.applicationContext)
        return synchronized(this) { rows[key] }
    }

    /** Every download, newest first. */
    fun snapshot(context: Context): List<Row> {
        ensureLoaded(context.applicationContext)
        return synchronized(this) { rows.values.reversed() }
    }

    /** Stops the download if it still runs, and deletes its file and its entry. */
    fun remove(context: Context, key: String) {
        val ctx = context.applicationContext
        ensureLoaded(ctx)
        synchronized(this) {
            jobs.remove(key)?.cancel()
            rows.remove(key)?.let { row ->
                Uri.parse(row.url).path?.let { File(it).delete(); File("$it.part").delete() }
                // The player reads offline items through the cache, which keeps what it read.
                runCatching { DownloadUtil.cache(ctx).removeResource(row.url) }
            }
            save(ctx)
        }
    }
}
