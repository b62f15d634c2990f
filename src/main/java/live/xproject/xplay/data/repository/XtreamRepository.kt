package live.xproject.xplay.data.repository

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.EpgListing
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.model.VodInfoResponse
import live.xproject.xplay.data.model.VodStream
import live.xproject.xplay.data.prefs.SessionStore
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.data.remote.XtreamApi
import retrofit2.HttpException

/**
 * Repository over the Xtream Codes player API: sign-in, catalogue and EPG calls,
 * and the stream URLs built from the current credentials.
 */
class XtreamRepository(private val session: SessionStore) {

    private var portal: String = ""
    private var username: String = ""
    private var password: String = ""
    private var serverTimezone: String = ""
    private var api: XtreamApi? = null

    val portalUrl get() = portal
    val currentUsername get() = username

    /** Stable per-account key: SHA-256 of portal + username, as hex. */
    val accountKey: String get() {
        // An empty key means no account. The portal is already trimmed, so a trailing slash does
        // not change the key.
        if (portal.isBlank() || username.isBlank()) return ""
        val raw = "$portal|$username"
        val md = java.security.MessageDigest.getInstance("SHA-256")
        return md.digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    suspend fun accountInfo(): UserInfo? = api?.authenticate(username, password)?.userInfo

    /** Invoked with the current username when signing out. */
    @Volatile var onLogout: (suspend (String) -> Unit)? = null

    /** Restore a previously saved session. */
    suspend fun restore(): Boolean {
        val saved = session.current() ?: return false
        bind(saved.portal, saved.username, saved.password); serverTimezone = saved.timezone
        return true
    }

    /** Install the repo's live credentials and build the API client for the portal. */
    private fun bind(portalUrl: String, user: String, pass: String) {
        // The trailing slash is removed because every URL appends "/live", "/movie" and so on to
        // the portal.
        portal = portalUrl.trimEnd('/'); username = user; password = pass
        api = NetworkModule.xtreamApi(portal)
    }

    /** Signs in; on failure the previous credentials and client are put back. */
    suspend fun login(portalUrl: String, user: String, pass: String): Result<UserInfo> {
        // signIn binds the new credentials before it knows they work, so the previous state is
        // captured first and put back on any failure.
        val saved = arrayOf(portal, username, password, serverTimezone)
        val savedApi = api
        val result = runCatching { signIn(portalUrl, user, pass) }
        val error = result.exceptionOrNull()
        // runCatching also catches coroutine cancellation, so it is rethrown here rather than
        // returned as an ordinary login failure.
        if (error is CancellationException) throw error
        if (result.isFailure) {
            portal = saved[0]; username = saved[1]; password = saved[2]; serverTimezone = saved[3]
            api = savedApi
        }
        return result
    }

    /**
     * Login with reconnect tolerance: up to three attempts, 1.2 s apart. If no attempt got
     * any response and the failure looks like a network or upstream (502–504) error, the
     * server is reported unreachable. An accepted login is then checked by the account gate
     * and persisted.
     */
    private suspend fun signIn(portalUrl: String, user: String, pass: String): UserInfo {
        bind(portalUrl, user, pass)

        var info: UserInfo? = null; var gotResponse = false; var lastHttpCode = 0
        var portalTs = 0L; var tz = ""
        for (attempt in 0 until 3) {
            val r = runCatching { api!!.authenticate(user, pass) }
            (r.exceptionOrNull() as? HttpException)?.let { lastHttpCode = it.code() }
            if (r.getOrNull() != null) gotResponse = true
            r.getOrNull()?.serverInfo?.let { portalTs = it.timestampNow }
            val ui = r.getOrNull()?.userInfo
            // A response with auth other than 1 still counts as a response and is retried.
            if (ui != null && ui.auth == 1) {
                info = ui; tz = r.getOrNull()?.serverInfo?.timezone ?: ""
                break  // accepted — stop retrying
            }
            // Waits only between attempts, so at most two delays (2.4 s) in total.
            if (attempt < 2) delay(1200)
        }

        val upstreamDown = lastHttpCode in 502..504
        // "Unreachable" needs no attempt with a response body, and a last HTTP error that is
        // either absent (code 0, e.g. a network exception) or 502–504. A later network error does
        // not reset an earlier code such as 404, so that case reports invalid credentials instead.
        if (info == null && !gotResponse && (lastHttpCode == 0 || upstreamDown))
            throw ServerUnreachable()
        // Without a server timestamp, the account gate judges expiry against the device clock.
        if (portalTs <= 0L) portalTs = System.currentTimeMillis() / 1000  // phone-clock fallback
        val valid = info ?: throw IllegalArgumentException("Invalid credentials or inactive account.")

        // Runs only after the portal accepted the login. A refusal throws before anything is
        // saved, and login then restores the prior account.
        AccountState.refusal(valid, portalTs)?.let { throw LineRefused(it) }

        serverTimezone = tz
        // The session is persisted only once the login has passed both authentication and the
        // gate.
        session.save(portal, user, pass, tz)
        return valid
    }

    /** Notifies [onLogout], then clears the saved session and credentials. */
    suspend fun logout() {
        // A failing callback must not stop the session and credentials from being cleared.
        runCatching { onLogout?.invoke(username) }
        session.clear(); api = null; portal = ""; username = ""; password = ""; serverTimezone = ""
    }

    private fun requireApi(): XtreamApi = api
        ?: throw IllegalStateException("Not signed in.")

    suspend fun liveCategories(): List<Category> = requireApi().liveCategories(username, password)
    suspend fun liveStreams(categoryId: String? = null): List<LiveStream> =
        requireApi().liveStreams(username, password, categoryId).also { streams -> streams.forEach { liveNames[it.streamId] = it.name } }

    /** A live channel as the player opens it: its URL, and its name as the lists fetched so far had it. */
    class LiveRef(val streamId: Int, val name: String, val streamUrl: String)
    private val liveNames = java.util.concurrent.ConcurrentHashMap<Int, String>()
    /** The channel with this id; null when no one is signed in. */
    fun streamFromId(id: Int): LiveRef? = if (api == null) null else LiveRef(id, liveNames[id].orEmpty(), liveUrl(id))

    suspend fun vodCategories(): List<Category> = requireApi().vodCategories(username, password)
    suspend fun vodStreams(categoryId: String? = null): List<VodStream> =
        requireApi().vodStreams(username, password, categoryId)
    suspend fun searchVod(query: String): List<VodStream> =
        requireApi().vodStreams(username, password, null, query)
    suspend fun vodInfo(vodId: Int): VodInfoResponse =
        requireApi().vodInfo(username, password, vodId)

    suspend fun seriesCategories(): List<Category> = requireApi().seriesCategories(username, password)
    suspend fun series(categoryId: String? = null): List<SeriesStream> =
        requireApi().series(username, password, categoryId)
    suspend fun searchSeries(query: String): List<SeriesStream> =
        requireApi().series(username, password, null, query)
    suspend fun seriesInfo(seriesId: Int): SeriesInfoResponse =
        requireApi().seriesInfo(username, password, seriesId)

    suspend fun shortEpg(streamId: Int): List<EpgListing> =
        requireApi().shortEpg(username, password, streamId).listings

    /** Full EPG for a channel. */
    suspend fun fullEpg(streamId: Int): List<EpgListing> =
        requireApi().fullEpg(username, password, streamId).listings

    /** Channels that support catch-up TV (have archive recordings). */
    suspend fun archiveChannels(): List<LiveStream> =
        liveStreams().filter { it.tvArchive == 1 }

    /**
     * Credentials sit in the URL path, so reserved characters are encoded to keep the path
     * segments intact.
     */
    private fun encodedUsername() = Uri.encode(username)
    private fun encodedPassword() = Uri.encode(password)

    fun liveUrl(streamId: Int): String =
        "$portal/live/${encodedUsername()}/${encodedPassword()}/$streamId.ts"

    /** HLS variant of [liveUrl]. */
    fun liveUrlHls(streamId: Int): String =
        "$portal/live/${encodedUsername()}/${encodedPassword()}/$streamId.m3u8"

    fun vodUrl(streamId: Int, ext: String?): String =
        "$portal/movie/${encodedUsername()}/${encodedPassword()}/$streamId.${ext ?: "mp4"}"

    fun seriesUrl(episodeId: String, ext: String?): String =
        "$portal/series/${encodedUsername()}/${encodedPassword()}/$episodeId.${ext ?: "mp4"}"

    /** Catch-up URL. start: "yyyy-MM-dd:HH-mm"; durationMin: minutes. */
    fun timeshiftUrl(streamId: Int, start: String, durationMin: Int): String =
        "$portal/timeshift/${encodedUsername()}/${encodedPassword()}/$durationMin/$start/$streamId.ts"

    /** Catch-up URL from a UTC epoch range; renders start in the server's timezone. */
    fun archiveUrl(streamId: Int, startTs: Long, stopTs: Long): String {
        // Integer minutes, at least 1. For example, 5400 s gives 90, 150 s gives 2, and 30 s gives
        // 1.
        val durationMin = ((stopTs - startTs) / 60).coerceAtLeast(1).toInt()
        // A blank timezone falls back to UTC. An unrecognised ID yields GMT from
        // TimeZone.getTimeZone.
        val tz = java.util.TimeZone.getTimeZone(
            serverTimezone.ifBlank { "UTC" }
        )
        // Locale.US keeps the digits ASCII whatever the device locale.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US).apply {
            timeZone = tz
        }
        // Epoch seconds are converted to milliseconds for Date.
        val start = fmt.format(java.util.Date(startTs * 1000))
        return timeshiftUrl(streamId, start, durationMin)
    }
}
