/*
 * Plays the current Playback item full-screen through libVLC and draws the overlays around it:
 * spinner, error panel, report dialog, channel/volume hint, top bar, play/pause button and a seek
 * bar for non-live items. The screen keeps its playback values in Compose state holders; the same
 * holders go to startVlcPlayback, whose event listener writes player events back into them, so the
 * overlays follow the player. Remote keys reach the screen through callbacks registered on
 * PlayerKeys, which call zapBy, setVol or a seek. Zapping reuses the same MediaPlayer, swapping in
 * new media with load and updating Playback.current and Playback.lastChannel.
 */
package live.xproject.xplay.ui.player

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.data.prefs.RecentChannel
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Full-screen VLC playback. Channel zapping reloads the stream in place.
 */
@Composable
fun VlcPlayerScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // With nothing to play, onBack runs from an effect after composition rather than during it,
    // and the early return skips everything below, so no LibVLC or player is ever created.
    val first = Playback.current ?: run { DisposableEffect(Unit) { onBack(); onDispose {} }; return }

    // The item is held as a state object, not a plain value, so startVlcPlayback and the
    // long-lived key callbacks always read the item as it is after a zap.
    val itemState = remember { mutableStateOf(first) }
    var item by itemState
    // Remembered so that one LibVLC instance and one player survive recompositions; zapping swaps
    // only the media.
    val vlc = remember { LibVLC(ctx, arrayListOf("--network-caching=1500", "--http-reconnect",
        "--no-drop-late-frames","--no-skip-frames","--audio-time-stretch")) }
    val player = remember { MediaPlayer(vlc) }

    var visible by remember { mutableStateOf(true) }
    // Both start true, so the spinner shows and the play/pause icon reads Pause until the first
    // player events arrive.
    val playingState = remember { mutableStateOf(true) }
    var playing by playingState
    val bufferingState = remember { mutableStateOf(true) }
    var buffering by bufferingState
    // Position and duration are in milliseconds, as the player reports them and as fmt expects.
    val posState = remember { mutableLongStateOf(0L) }
    var pos by posState
    val durState = remember { mutableLongStateOf(0L) }
    var dur by durState
    // While true, TimeChanged events leave pos alone, so the slider thumb stays under the user's
    // drag instead of jumping back.
    val scrubbingState = remember { mutableStateOf(false) }
    var scrubbing by scrubbingState
    var hint by remember { mutableStateOf<String?>(null) }

    // Keyed on the text, so a new hint restarts the 850 ms timer. Setting the same text again does
    // not restart it: pressing volume up twice at 100% leaves the first timer running.
    LaunchedEffect(hint) { if (hint != null) { delay(850); hint = null } }
    DisposableEffect(Unit) { Playback.lastChannel = null; VlcPlayerOnDisposeLastChannel() }

    // Record live channel plays into Recent, with the channel-list number.
    LaunchedEffect(item.streamId, item.isLive) {
        // Runs again on every zap to a different live stream; a channel missing from
        // Playback.channels is recorded with number 0.
        if (item.isLive && item.streamId > 0) ServiceLocator.recent.record(
            RecentChannel(
                item.streamId, item.title,
                Playback.channels.firstOrNull { it.streamId == item.streamId }?.num ?: 0,
                item.logo, item.hasArchive))
    }

    // Same media setup as startVlcPlayback: hardware decoding, 1500 ms network cache and the user
    // agent. The local Media reference is released once the player has it, and play starts the new
    // stream.
    fun load(s: String) { val m = Media(vlc, Uri.parse(s)); m.setHWDecoderEnabled(true, false); m.addOption(":network-caching=1500"); m.addOption(":http-user-agent=XPlay"); player.media = m; m.release(); player.play() }
    fun zapTo(c: ZapChannel) {
        // The channel being left is saved as lastChannel only when live and actually different, so
        // zapping to the channel already playing does not overwrite the previous one.
        if (item.isLive && item.streamId != c.streamId) {
            val curNum = Playback.channels
                .firstOrNull { it.streamId == item.streamId }?.num ?: 0
            Playback.lastChannel = ZapChannel(curNum, item.title, item.streamId, item.logo, item.hasArchive)
        }
        item = PlayItem(c.name, ServiceLocator.xtream.liveUrl(c.streamId),
            isLive = true, streamId = c.streamId, logo = c.logo, hasArchive = c.hasArchive)
        // Keeps the shared Playback.current in step with what this screen plays.
        Playback.current = item
        hint = if (c.num > 0) "${c.num}  ${c.name}" else c.name
        load(item.url)
    }
    fun zapBy(delta: Int) {
        val list = Playback.channels
        if (list.isEmpty()) return
        // A current stream missing from the list counts as index 0, so zapping still lands on a
        // valid neighbour.
        val idx = list.indexOfFirst { it.streamId == item.streamId }.coerceAtLeast(0)
        // The double modulo wraps negatives: with 10 channels at index 0 and delta -1, (-1 % 10 +
        // 10) % 10 = 9, the last channel.
        val n = ((idx + delta) % list.size + list.size) % list.size
        zapTo(list[n])
    }
    fun setVol(delta: Int) {
        // A negative reading from the player is treated as 100 before stepping.
        val cur = player.volume.let { if (it < 0) 100 else it }
        // Each step is 10 points, clamped: from 95, +1 gives 105, which is clamped to 100 and
        // shown as "Volume 100%".
        val v = (cur + delta * 10).coerceIn(0, 100); player.volume = v; hint = "Volume $v%"
    }

    // Register this player's remote-key handlers with the shared PlayerKeys.
    DisposableEffect(Unit) {
        // Registered once, but the handlers read the item state each time they fire, so live/VOD
        // checks follow zaps.
        PlayerKeys.onChannel = { delta -> if (item.isLive) zapBy(delta) }
        PlayerKeys.onVolume = { delta -> setVol(delta) }
        // Seeks 30 s per press in the given direction, never before 0; ignored for live streams.
        PlayerKeys.onSeek = { dir -> if (!item.isLive) player.time = (player.time + dir * 30_000L).coerceAtLeast(0L) }
        PlayerKeys.onShowControls = { visible = true }
        VlcPlayerOnDisposeKeys()
    }

    LaunchedEffect(visible, item.isLive) {
        // Tells PlayerKeys whether the controls are hidden and whether the stream is live; re-sent
        // whenever either changes.
        PlayerKeys.watching = !visible
        PlayerKeys.isLive = item.isLive
    }

    val hadErrorState = remember { mutableStateOf(false) }
    var hadError by hadErrorState
    var reporting by remember { mutableStateOf(false) }
    // Only a counter whose change restarts the auto-hide effect below.
    var activity by remember { mutableStateOf(0) }
    val tv = isTv()

    // Auto-hide the controls bar after a grace period of no interaction. TV gets a
    // longer window.
    LaunchedEffect(visible, playing, activity, hadError) {
        // Any change of the keys cancels the pending delay and starts a new one. A pause or an
        // error keeps the controls up indefinitely.
        if (visible && playing && !hadError) { delay(if (tv) 8000 else 3000); visible = false }
    }
    // A new URL, such as after a zap, clears the error panel for the new stream.
    LaunchedEffect(item.url) { hadError = false }

    // Player events, the item's start, and on leaving the saved progress and the release.
    DisposableEffect(Unit) {
        // The state holders are passed as objects, so the player listener's writes land in this
        // screen's state; the resulting function is applied to this effect's scope.
        VlcPlayerEffect(player, vlc, onBack, itemState, bufferingState, scrubbingState, posState, durState,
            hadErrorState, playingState)(this)
    }

    // Subtitles: auto-pick the preferred language and attach it as a slave track.
    LaunchedEffect(Unit) {
        // Runs once, for the item present at first composition only.
        val lang = ServiceLocator.appPrefs.subtitleLangOnce()
        val kind = item.contentType
        if (lang == "off" || (kind != "vod" && kind != "series")) return@LaunchedEffect
        // The base is the URL up to and including "/tv/", followed by subs.php; a URL where "/tv/"
        // is missing or at index 0 gets no subtitles.
        val root = item.url.indexOf("/tv/").let { if (it > 0) item.url.substring(0, it + 4) else return@LaunchedEffect } + "subs.php"
        val params = when (kind) {
            "series" -> item.episodeId?.split("_")?.takeIf { it.size >= 3 }
                ?.let { "type=series&id=${item.contentId}&s=${it[1]}&e=${it[2]}&lang=$lang" }
            else -> "type=movie&id=${item.contentId}&lang=$lang"
        } ?: return@LaunchedEffect
        // Waits 1.5 s before adding the track; any failure in addSlave is swallowed by
        // runCatching, and true asks the player to select the track.
        delay(1500)
        runCatching { player.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse("$root?$params"), true) }
    }

    // Returning false from the key handler only counts the key and lets it travel on to other
    // handlers.
    Box(Modifier.fillMaxSize().background(Color.Black)
        .onKeyEvent { activity++; false }               // resets auto-hide on any remote key
        .clickable { visible = !visible },              // tap to toggle controls
        contentAlignment = Alignment.Center) {
        // The factory runs once and attaches the shared player to the new layout, with subtitles
        // on and no texture view.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { c ->
            VLCVideoLayout(c).also { player.attachViews(it, null, true, false) }
        })
        if (buffering && !hadError) CircularProgressIndicator(color = XBlue)

        // Error overlay: report a bad stream, retry, or back out.
        if (hadError) {
            // The message depends on whether the last error was marked as a network failure.
            val netErr = Playback.lastErrorWasNetwork
            PlaybackFailed(
                message = stringResource(if (netErr) R.string.play_failed_network else R.string.play_failed_stream),
                channel = item.title, showReport = item.isLive,
                onRetry = { hadError = false; buffering = true
                    runCatching { player.stop(); player.play() } },
                onReport = { reporting = true }, onBack = onBack)
        }
        if (reporting) ReportDialog(item.title, { reporting = false }) { code ->
            reporting = false
            // The dialog closes first, then the chosen code is sent with the current stream's id
            // and title.
            StreamReport.report(item.streamId, item.title, code)
        }

        hint?.let { Box(Modifier.align(Alignment.Center)
            .background(Color(0xAA000000), RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 12.dp)) {
            Text(it, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) } }

        // ── Playback controls overlay (play/pause, seek, back) — auto-hides after a delay.
        if (visible && !hadError) {
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopStart)
                .background(Color(0x99000000)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(44.dp).clip(CircleShape).tvFocusBorder(22).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.ArrowBack, "Back", tint = Color.White) }
                Spacer(Modifier.width(6.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.title, color = Color.White, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    item.subtitle?.takeIf { it.isNotBlank() }?.let {
                        Text(if (item.isLive) "Now: $it" else it, color = XBlueBright, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Text("VLC", color = XBlueBright, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Box(modifier = Modifier.size(70.dp).clip(CircleShape).background(Color(0x552B6FF0))
                    .tvFocusBorder(35).clickable {
                    // Checks the player directly rather than the playing state. Resuming also
                    // hides the controls; pausing leaves them up.
                    if (player.isPlaying) { player.pause() } else { player.play(); visible = false } },
                contentAlignment = Alignment.Center) {
                Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Play/Pause",
                    tint = Color.White, modifier = Modifier.size(38.dp))
            }
            // Hidden for live streams and until the player reports a length, so the slider range
            // is never empty.
            if (!item.isLive && dur > 0) {
                Column(Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color(0x99000000)).padding(horizontal = 14.dp, vertical = 8.dp)) {
                    Slider(value = pos.coerceAtLeast(0L).toFloat(), valueRange = 0f..dur.toFloat(),
                        onValueChange = { scrubbing = true; pos = it.toLong() },
                        onValueChangeFinished = { player.time = pos; scrubbing = false },
                        colors = SliderDefaults.colors(thumbColor = XBlue, activeTrackColor = XBlue))
                    Row(Modifier.fillMaxWidth()) {
                        Text(fmt(pos), color = Color.White, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text(fmt(dur), color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * The player's effect (run through [VlcPlayerEffect]): it follows the player's events into the screen's
 * states and starts the item; its result saves the progress and releases the player on leaving.
 */
internal fun startVlcPlayback(
    player: MediaPlayer,
    vlc: LibVLC,
    onBack: () -> Unit,
    itemState: MutableState<PlayItem>,
    bufferingState: MutableState<Boolean>,
    scrubbingState: MutableState<Boolean>,
    posState: MutableLongState,
    durState: MutableLongState,
    hadErrorState: MutableState<Boolean>,
    playingState: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val item by itemState
    var playing by playingState
    var buffering by bufferingState
    var pos by posState
    var dur by durState
    val scrubbing by scrubbingState
    var hadError by hadErrorState
    // Leave on end of stream, except for live streams.
    player.setEventListener { e -> when (e.type) {
        MediaPlayer.Event.Playing -> { playing = true; buffering = false }
        MediaPlayer.Event.Paused -> playing = false
        MediaPlayer.Event.EncounteredError -> { buffering = false; playing = false; hadError = true }
        // Buffering progress is a percentage: 42.5 keeps the spinner on, 100 turns it off.
        MediaPlayer.Event.Buffering -> buffering = e.buffering < 100f
        MediaPlayer.Event.LengthChanged -> dur = player.length
        MediaPlayer.Event.TimeChanged -> if (!scrubbing) pos = player.time
        MediaPlayer.Event.EndReached -> if (!item.isLive) onBack()
    } }
    val media = Media(vlc, Uri.parse(item.url)).apply {
        setHWDecoderEnabled(true, false)
        addOption(":network-caching=1500")
        addOption(":http-user-agent=XPlay")
    }
    // The start position is set after play is called and only for non-live items, so a live stream
    // always starts from its live point.
    player.media = media; media.release(); player.play()
    if (item.startPositionMs > 0 && !item.isLive) player.time = item.startPositionMs
    // The returned result runs when the screen's effect is disposed.
    return VlcPlayerOnDisposeSave(player, vlc, itemState)
}

private fun fmt(ms: Long): String {
    // Zero or negative input shows "0:00".
    if (ms <= 0) return "0:00"
    val s = ms / 1000; val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    // Hours appear only when non-zero: 3,725,000 ms is 3725 s, giving h=1, m=2, sec=5 and
    // "1:02:05", while 65,000 ms gives "1:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
