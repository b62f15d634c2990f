/*
 * Plays the item in Playback.current full screen. PlayerScreen builds one ExoPlayer with its own
 * buffering and an HTTP or disk-cache source, can hand control to a CastPlayer, and draws the
 * video, the touch gestures, the overlays and the controls. Screen state lives in remembered
 * holders that are passed by reference to helpers such as PlayerControls, the playback listener
 * and the remote-key callbacks, so both sides read and write the same values. Effects keyed on the
 * item, the preferences and the flags handle track selection, loudness, the programme guide and
 * the timers; disposable effects undo window and listener changes when the screen leaves. The rest
 * of the file holds the failure panel, the report and cast dialogs, the track-selection helpers,
 * media-item building with side-loaded subtitles, and small formatting and state-setter helpers.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.google.android.gms.cast.framework.CastContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.xproject.xplay.core.DownloadUtil
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.RecentChannel
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.live.decodeBase64
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.text.style.TextAlign
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.theme.xBlue
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.window.Dialog
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.ui.theme.XBlueBright
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import java.util.Locale
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * onBack leaves the screen and onRetryVlc is handed to the playback listener. The screen reads
 * Playback.current only when it first composes; after that, switching items changes only the local
 * item state.
 */
@Composable
fun PlayerScreen(onBack: () -> Unit, onRetryVlc: () -> Unit = {}) {
    val context = LocalContext.current
    val xtream = ServiceLocator.xtream
    val initial = Playback.current
    // With nothing to play, onBack runs from an effect rather than during composition, and the
    // early return draws nothing.
    if (initial == null) { LaunchedEffect(Unit) { onBack() }; return }

    // After start, this holder is the source of truth for what is playing. switchTo, zapping and
    // the listener replace it, and the effects keyed on item.url or item.streamId run again when
    // it changes.
    val itemState = remember { mutableStateOf(initial) }
    var item by itemState
    val zapNameState = remember { mutableStateOf<String?>(null) }
    var zapName by zapNameState       // briefly-shown zapped channel

    // Buffer 20 s–10 min ahead, start after 2.5 s (5 s after a rebuffer), keep a 5-min back buffer.
    val loadControl = remember {
        // The four arguments are, in order: minimum buffer, maximum buffer, buffer before playback
        // starts, and buffer before playback resumes after a rebuffer. The true passed to
        // setBackBuffer keeps the back buffer from the previous keyframe.
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(20_000, 600_000, 2_500, 5_000)
            .setBackBuffer(300_000, true)
            .build()
    }
    // The player is built once for the life of the screen. Its media source factory is chosen from
    // the first item's offline flag, so items switched in later keep that source type.
    val player = remember {
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(30_000)
            .apply {
                // Offline (downloaded) items play from the disk cache — no network.
                setMediaSourceFactory(
                    if (item.offline) DefaultMediaSourceFactory(DownloadUtil.cacheDataSourceFactory(context))
                    else DefaultMediaSourceFactory(DefaultDataSource.Factory(context,
                        DefaultHttpDataSource.Factory()
                            .setAllowCrossProtocolRedirects(true)
                            .setUserAgent("XPlay")
                            .setConnectTimeoutMs(15_000)
                            .setReadTimeoutMs(30_000)))
                )
            }
            .build().apply {
                // The item is set and prepared before the seek, so a saved resume position above
                // zero applies to the prepared item; zero or a negative position starts from the
                // beginning.
                setMediaItem(buildMediaItem(item))
                playWhenReady = true
                prepare()
                if (item.startPositionMs > 0) seekTo(item.startPositionMs) // resume
            }
    }

    // Cast machinery: a CastPlayer controls the TV once a session is active; the local
    // ExoPlayer is attached to a PlayerView for non-cast playback. `casting` tracks it.
    val castContext = remember {
        // If getSharedInstance throws, castContext is null. castPlayer is then null as well, and
        // transport() stays on the local player.
        try { CastContext.getSharedInstance(context) } catch (_: Throwable) { null }
    }
    val castPlayer = remember(castContext) {
        if (castContext == null) null
        else CastPlayer(castContext)
    }
    // This starts true only when a cast session is already up as the screen opens. The cast
    // session listener gets the same holder and flips it later.
    val castingState = remember { mutableStateOf(castPlayer?.isCastSessionAvailable == true) }
    var casting by castingState
    val castDialogState = remember { mutableStateOf(false) }
    var castDialog by castDialogState
    val reportState = remember { mutableStateOf(false) }
    var report by reportState            // "report broken" dialog

    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    // A one-element array lets the listener and the retry button share a mutable counter without
    // causing recomposition.
    val retries = remember { intArrayOf(0) } // error retry counter
    LaunchedEffect(item.url) { retries[0] = 0; failure = null } // fresh retry budget per item

    val controlsVisibleState = remember { mutableStateOf(true) }
    var controlsVisible by controlsVisibleState
    // PlayerControls gets this holder. Any change to its value restarts the auto-hide effect,
    // which is keyed on poke.
    val pokeState = remember { mutableStateOf(0) }
    var poke by pokeState   // resets the auto-hide timer
    val isPlayingState = remember { mutableStateOf(true) }
    var isPlaying by isPlayingState
    val positionState = remember { mutableLongStateOf(0L) }
    var position by positionState
    val durationState = remember { mutableLongStateOf(0L) }
    var duration by durationState
    val atLiveEdgeState = remember { mutableStateOf(true) }
    var atLiveEdge by atLiveEdgeState // live & near the live point
    val epgNowState = remember { mutableStateOf<PlayerProgramme?>(null) }
    var epgNow by epgNowState
    var epgNext by remember { mutableStateOf<PlayerProgramme?>(null) }
    val epgListState = remember { mutableStateOf<List<PlayerProgramme>>(emptyList()) }
    var epgList by epgListState
    // This is passed to PlayerControls as a lifecycle-aware State of
    // RecordingController.activeStreamId.
    val activeRec = RecordingController.activeStreamId.collectAsStateWithLifecycle()
    val tracksShownState = remember { mutableStateOf(false) }
    var tracksShown by tracksShownState
    val playerViewState = remember { mutableStateOf<PlayerView?>(null) }
    var playerView by playerViewState
    val statsState = remember { mutableStateOf(false) }
    var stats by statsState             // developer overlay toggle
    val boostIdxState = remember { mutableIntStateOf(0) }
    // boostIdx indexes the millibel table used in the boost effect below.
    var boostIdx by boostIdxState // 0 off, 1 +7dB, 2 +15dB
    val audioOnlyState = remember { mutableStateOf(false) }
    var audioOnly by audioOnlyState
    // Up-next item offered at the bottom-end.
    val upNextState = remember { mutableStateOf<PlayItem?>(null) }
    var upNext by upNextState
    // This is null when the context is not an Activity. The brightness drag, the brightness
    // restore and the keep-screen-on flag are then skipped through the safe calls on window.
    val activity = context as? Activity
    // Subtitle scale from settings; reapplied whenever the PlayerView changes.
    val subScale by ServiceLocator.appPrefs.subScale.collectAsStateWithLifecycle(initialValue = 1.0f)
    // The effect is also keyed on playerView because the view is stored only inside the
    // AndroidView factory. The first run can find it still null and return; storing the view runs
    // the effect again.
    LaunchedEffect(subScale, playerView) {
        val sv = playerView?.subtitleView ?: return@LaunchedEffect
        // DEFAULT_TEXT_SIZE_FRACTION (0.0533) is the default subtitle size as a fraction of the view
        // height; the clamp limits it to about 0.032–0.096, e.g. a scale of 1.5 gives 0.08.
        sv.setFractionalTextSize(subScale.coerceIn(0.6f, 1.8f) * SubtitleView.DEFAULT_TEXT_SIZE_FRACTION)
    }
    // Preferred subtitle language ("off" hides; otherwise biases the text track selector).
    val subLang by ServiceLocator.appPrefs.subtitleLang.collectAsStateWithLifecycle(initialValue = "off")
    // The effect runs again for every new item as well as for every preference change. runCatching
    // stops a failed parameter update from ending the effect with an exception.
    LaunchedEffect(subLang, item.url) {
        runCatching {
            // buildUpon starts from the current parameters, so the video-disable flag and the
            // track overrides set elsewhere are kept.
            val b = player.trackSelectionParameters.buildUpon()
            if (subLang == "off") {
                b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            } else {
                b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                b.setPreferredTextLanguage(subLang)
                // With a preferred language set, this lets text tracks that carry no language tag
                // be chosen too.
                b.setSelectUndeterminedTextLanguage(true)
            }
            player.trackSelectionParameters = b.build()
        }
    }
    // Volume boost — Android's LoudnessEnhancer per-effect gain (0–1500 mB), 0 = off.
    // Applied to the player's audio session.
    val enhancer = remember { runCatching { LoudnessEnhancer(player.audioSessionId) }.getOrNull() }
    LaunchedEffect(boostIdx) {
        runCatching {
            // Index 0 gives 0 mB, 1 gives 700 mB and 2 gives 1500 mB. An index outside 0..2 would
            // throw inside runCatching, and the update would be dropped.
            enhancer?.setTargetGain(intArrayOf(0, 700, 1500)[boostIdx])
            enhancer?.setEnabled(boostIdx > 0)
        }
    }
    DisposableEffect(Unit) { LoudnessReleaser(this, enhancer) }
    // Audio-only mode: disable the video track type.
    LaunchedEffect(audioOnly) {
        runCatching {
            // Setting the flag back to false re-enables video. Audio track selection is never
            // touched here.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, audioOnly).build()
        }
    }

    // Active transport: the CastPlayer while a cast session is up, else the local player.
    fun transport(): Player = if (casting && castPlayer != null) castPlayer else player
    // The item state is replaced first so the effects keyed on the item run again. The new media
    // item then goes to whichever transport is active at that moment, which is the CastPlayer
    // during a session.
    fun switchTo(next: PlayItem) {
        item = next
        val tp = transport()
        tp.setMediaItem(buildMediaItem(next))
        tp.prepare()
        tp.play()
    }

    // Auto-advance to the up-next item after 7 s unless it was dismissed or changed meanwhile.
    LaunchedEffect(upNext) {
        // Setting upNext again restarts this effect and cancels the pending delay. Comparing with
        // the captured n after the delay checks that the same offer is still standing.
        val n = upNext ?: return@LaunchedEffect
        delay(7_000)
        // selectItemAndSwitch gets the same holders and players that switchTo uses locally.
        if (upNext == n) selectItemAndSwitch(n, upNextState, itemState, castPlayer, player, castingState)
    }
    // Restore the window brightness override on exit.
    DisposableEffect(Unit) {
        // This runs only on dispose. While the screen is shown, the left-half drag writes
        // screenBrightness on the window.
        onDispose {
            // BRIGHTNESS_OVERRIDE_NONE removes the window override, returning control of brightness
            // to the system.
            activity?.window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE } }
        }
    }

    val resizeIdxState = remember { mutableIntStateOf(0) }
    var resizeIdx by resizeIdxState
    val speedState = remember { mutableFloatStateOf(1f) }
    var speed by speedState
    val sleepMinState = remember { mutableIntStateOf(0) }
    var sleepMin by sleepMinState // 0 = off
    val bufferingState = remember { mutableStateOf(false) }
    var buffering by bufferingState
    val gestureHintState = remember { mutableStateOf<String?>(null) }
    var gestureHint by gestureHintState   // "-10s", "+30s", "Volume 40%"
    // Remote digit keys append to this while a live item plays. The entry effect below turns it
    // into a channel number.
    var numEntry by remember { mutableStateOf("") }                  // live digit-accumulate
    // Each new hint restarts the 850 ms countdown from the latest gesture. Assigning the same
    // string again is not a state change, so it does not restart the countdown.
    LaunchedEffect(gestureHint) { if (gestureHint != null) { delay(850); gestureHint = null } }
    LaunchedEffect(zapName) { if (zapName != null) { delay(1500); zapName = null } }

    // The zapped channel becomes a live PlayItem built from its stream id, and its name is shown
    // for 1.5 s by the effect above.
    fun zapTo(ch: ZapChannel) {
        zapName = ch.name
        switchTo(PlayItem(url = xtream.liveUrl(ch.streamId), title = ch.name, isLive = true, streamId = ch.streamId))
    }

    // Each digit changes numEntry and restarts this effect, so the zap fires 1.3 s after the last
    // digit. For example, pressing 1, 2, 5 quickly zaps to number 125 if Playback.channels has it;
    // otherwise nothing happens. Clearing numEntry runs the effect again, and it returns at once.
    LaunchedEffect(numEntry) {
        if (numEntry.isEmpty()) return@LaunchedEffect
        delay(1300)
        // At most four digits reach this point, so the parse cannot overflow, and leading zeros
        // are dropped, e.g. "0012" becomes 12.
        val n = numEntry.toIntOrNull(); numEntry = ""
        n?.let { num -> Playback.channels.firstOrNull { it.num == num }?.let { zapTo(xtream, itemState, zapNameState, castPlayer, player, castingState, it) } }
    }

    // Player volume (0..1), driven by the remote volume keys.
    val volumeState = remember { mutableFloatStateOf(1f) }
    var volume by volumeState

    // Zap to the neighbouring channel.
    fun zapBy(direction: Int) {
        val pool = Playback.channels
        if (pool.isEmpty()) return
        val i = pool.indexOfFirst { it.streamId == item.streamId }
        // The current item must be found in the pool by stream id; if it is not, zapping does
        // nothing.
        if (i < 0) return
        // The double modulo wraps in both directions. With 10 channels, index 0 and direction -1
        // gives ((-1 % 10) + 10) % 10 = 9, and index 9 with +1 gives 0.
        zapTo(pool[((i + direction) % pool.size + pool.size) % pool.size])
    }
    // This is the player's own gain in 0..1, separate from the system music-stream volume that the
    // right-half drag changes.
    fun setVol(v: Float) {
        volume = v.coerceIn(0f, 1f)
        transport().volume = volume
        gestureHint = "Volume ${(volume * 100).toInt()}%"
    }

    // Remote-control keys forwarded while this screen is shown.
    DisposableEffect(Unit) {
        // The callbacks are installed once but read the remembered holders, so they see current
        // values. take(4) keeps the first four digits, e.g. "1234" plus "5" stays "1234".
        PlayerKeys.onDigit = { d -> if (item.isLive) numEntry = (numEntry + d).take(4) }
        PlayerKeys.onChannel = { d -> if (item.isLive) zapBy(itemState, xtream, zapNameState, castPlayer, player, castingState, d) }
        // Each volume key step moves the requested volume by 0.1 from the current value.
        PlayerKeys.onVolume = { d -> setVol(volumeState, castPlayer, player, castingState, gestureHintState, volume + d * 0.1f) }
        // On the local player these seeks use the 10 s back and 30 s forward increments set in the
        // builder.
        PlayerKeys.onSeek = { d ->
            val tp = transport()
            if (d > 0) tp.seekForward() else tp.seekBack()
        }
        PlayerKeys.onShowControls = { controlsVisible = true }
        PlayerKeysReset()
    }
    // Tell the key handler whether controls are hidden and whether the item is live.
    LaunchedEffect(controlsVisible, item.isLive) {
        // watching is true exactly while the controls are hidden. The key handler gets both flags
        // again each time either one changes.
        PlayerKeys.watching = !controlsVisible
        PlayerKeys.isLive = item.isLive
    }

    // Sleep timer — pause everything (cast or local) when it fires.
    LaunchedEffect(sleepMin) {
        // Minutes are converted to Long milliseconds, e.g. 30 gives 1,800,000 ms. Changing
        // sleepMin during the wait cancels it and starts over. Setting it back to 0 after the
        // pause runs the effect again, and that run does nothing.
        if (sleepMin > 0) { delay(sleepMin * 60_000L); transport().pause(); sleepMin = 0 }
    }
    // Record live channels in the recents list.
    LaunchedEffect(item.streamId, item.isLive) {
        // Only live items with a positive stream id are recorded. The channel number falls back to
        // 0 when the channel is not in Playback.channels.
        if (item.isLive && item.streamId > 0) {
            val num = Playback.channels.firstOrNull { it.streamId == item.streamId }?.num ?: 0
            ServiceLocator.recent.record(RecentChannel(item.streamId, item.title, num, item.logo, item.hasArchive))
        }
    }

    // Clear the last-channel marker once this screen is shown.
    DisposableEffect(Unit) {
        Playback.lastChannel = null
        LastChannelReset()
    }

    // Live: load Now / Next and the remaining programme list for the channel.
    LaunchedEffect(item.streamId, item.isLive) {
        // The guide is cleared first so an earlier channel's guide does not stay on screen while
        // the new one loads, or when the new item is not live.
        epgNow = null
        epgNext = null
        epgList = emptyList()
        if (!item.isLive || item.streamId <= 0) return@LaunchedEffect
        // The network read runs on the IO dispatcher. Any failure leaves the cleared values in
        // place.
        runCatching { withContext(Dispatchers.IO) { loadShortEpg(itemState) } }
            .onSuccess { listings ->
                val now = System.currentTimeMillis() / 1000
                // Listings without a parseable start and stop are dropped. Titles pass through
                // decodeBase64 before they are shown.
                val programmes = listings.mapNotNull { l ->
                    val start = l.startTimestamp?.toLongOrNull()
                    val stop = l.stopTimestamp?.toLongOrNull()
                    if (start != null && stop != null) PlayerProgramme(decodeBase64(l.title), start, stop) else null
                }.sortedWith(ProgrammeStartComparator())
                // Now is the programme that covers the current second. In a gap, the first
                // programme still to end is used instead: at 20:05, with 19:00–20:00 and
                // 20:10–21:00 listed, the 20:10 programme is chosen.
                epgNow = programmes.firstOrNull { it.start <= now && now < it.stop }
                    ?: programmes.firstOrNull { it.stop > now }
                // Next is the first programme that starts at or after Now ends, so entries
                // overlapping Now are skipped.
                epgNext = epgNow?.let { cur -> programmes.firstOrNull { it.start >= cur.stop } }
                // The list keeps every programme not yet finished, including the one chosen as
                // Now.
                epgList = programmes.filter { it.stop > now }
            }
    }

    // Player events: play state, buffering, end of playback and errors; release on exit.
    DisposableEffect(Unit) {
        // One listener object holds the shared holders, the player, the activity, the VLC fallback
        // callback and the context. It is added to the local player only.
        val listener = PlaybackListener(retries, isPlayingState, bufferingState, itemState, upNextState, player, activity, onRetryVlc, context, failureState)
        player.addListener(listener)
        // Saves the progress of a movie or episode, then removes the listener and releases.
        PlaybackDisposer(castPlayer, player, listener, itemState, castingState)
    }
    // The listener matches the display to the video's frame rate; leaving gives it back.
    DisposableEffect(Unit) { RefreshRateReset(this, activity) }

    // Hand playback over to the TV when a cast session starts, and back when it ends.
    DisposableEffect(castPlayer) {
        val listener = castPlayer?.let { cp -> CastSessionListener(player, cp, itemState, castingState) }
        if (castPlayer != null && listener != null) castPlayer.setSessionAvailabilityListener(listener)
        // A session that was already up as the screen opened gets the item now.
        if (castPlayer?.isCastSessionAvailable == true) listener?.onCastSessionAvailable()
        CastPlayerDisposer(castPlayer)
    }

    // Keep the screen on while playing; always restore on exit.
    DisposableEffect(Unit) {
        // The flag is added as soon as the screen appears; KeepScreenOnRelease receives the same
        // window for exit.
        val w = activity?.window
        w?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnRelease(w)
    }

    // Tick position/duration for the scrubber (and keep play/pause icon in sync).
    LaunchedEffect(Unit) {
        // The loop polls the active transport twice a second and ends only when the effect is
        // cancelled as the screen leaves.
        while (true) {
            val tp = transport()
            position = tp.currentPosition.coerceAtLeast(0)
            val d = tp.duration
            // Streams of unknown length report C.TIME_UNSET, which is shown as a duration of 0.
            duration = if (d == C.TIME_UNSET) 0 else d
            isPlaying = tp.isPlaying
            // Live: at the edge once we're within ~12 s of the live (buffered) point.
            atLiveEdge = !item.isLive || (tp.bufferedPosition - tp.currentPosition) < 12_000
            // The 500 ms delay sets how often the scrubber updates. For the live check above, a
            // position of 100 s with 110 s buffered is a 10 s gap and counts as at the edge; 115 s
            // buffered does not.
            delay(500)
        }
    }
    // Auto-hide controls a few seconds after they appear (while playing); longer on TV.
    val tv = isTv()
    // The effect is keyed on poke too, so any interaction that bumps it restarts the countdown.
    // Pausing cancels the countdown and leaves the controls shown.
    LaunchedEffect(controlsVisible, isPlaying, poke) {
        if (controlsVisible && isPlaying) { delay(if (tv) 8_000 else 3_000); controlsVisible = false }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            // Double-tap left/right half seeks back/forward; a single tap toggles the controls.
            .pointerInput(Unit) {
                detectTapGestures(
                    onDoubleTap = { offset ->
                        if (offset.x < size.width / 2f) {
                            transport().seekBack()
                            gestureHint = "-10s"
                        } else {
                            transport().seekForward()
                            gestureHint = "+30s"
                        }
                    },
                    onTap = { controlsVisible = !controlsVisible },
                )
            }
            // Vertical drag: left half adjusts window brightness, right half the media volume.
            .pointerInput(Unit) {
                // left is fixed when the drag starts, so a drag that crosses the middle keeps
                // adjusting what it began on.
                var left = false
                // Volume steps each event moves but has not yet applied, carried to the next event.
                var volSteps = 0f
                detectVerticalDragGestures(
                    onDragStart = { left = it.x < size.width / 2f; volSteps = 0f },
                ) { change, dy ->
                    change.consume()
                    if (left) {
                        val w = activity?.window
                        val lp = w?.attributes
                        if (w != null && lp != null) {
                            // A negative screenBrightness means no window override, so the first
                            // drag starts from 0.5. Dragging down a quarter of the height from 0.5
                            // gives 0.25, and the value never goes below 0.02.
                            val b = ((if (lp.screenBrightness < 0f) 0.5f else lp.screenBrightness) - dy / size.height)
                                .coerceIn(0.02f, 1f)
                            lp.screenBrightness = b
                            // Assigning attributes again is what pushes the changed value to the
                            // window.
                            w.attributes = lp
                            gestureHint = "Brightness ${(b * 100).toInt()}%"
                        }
                    } else {
                        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // A full-height upward drag moves 2 × max steps, e.g. max 15 and a
                        // quarter-height drag gives +7 (7.5 truncated); the fractions of a step
                        // that single events move add up over the drag.
                        volSteps += -dy / size.height * max * 2f
                        // toInt truncates toward zero, so a fraction such as -0.4 moves nothing
                        // yet and is carried to the next event. The whole steps added to cur are
                        // clamped to 0..max.
                        val v = (volSteps.toInt() + cur).coerceIn(0, max)
                        // Only the fractional remainder is kept, e.g. 7.5 leaves 0.5 for the next
                        // event.
                        volSteps -= volSteps.toInt()
                        // Flags of 0 change the volume without asking the system for its volume
                        // UI.
                        if (v != cur) am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
                        // The percentage uses integer division, e.g. 7 of 15 gives 46%. A max of 0
                        // shows 0% instead of dividing by zero.
                        gestureHint = "Volume ${if (max != 0) v * 100 / max else 0}%"
                    }
                }
            }
    ) {
        // The factory runs once. It stores the view in playerViewState so the subtitle-scale
        // effect and the controls can reach it, and the Compose overlays take the place of the
        // view's built-in controller.
        AndroidView(factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player; useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setBackgroundColor(android.graphics.Color.BLACK)
                playerView = this
            }
        }, modifier = Modifier.fillMaxSize())

        if (stats) {
            // Stats-for-nerds: live video/audio format details.
            val vf = player.videoFormat; val af = player.audioFormat
            Column(Modifier.align(Alignment.TopStart).padding(start = 14.dp, top = 96.dp)
                .background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(10.dp)) {
                // The codec string is shown when present, with the sample MIME type as fallback;
                // missing dimensions show as "-".
                Text("Video: ${vf?.width ?: "-"}x${vf?.height ?: "-"}  ${vf?.codecs ?: vf?.sampleMimeType ?: ""}",
                    color = Color.White, fontSize = 12.sp)
                // An unknown frame rate is stored as Format.NO_VALUE, a negative number, so the >
                // 0 check hides the line.
                if (vf != null && vf.frameRate > 0) Text("FPS: ${"%.0f".format(vf.frameRate)}", color = Color.White, fontSize = 12.sp)
                Text("Audio: ${af?.codecs ?: af?.sampleMimeType ?: "-"}  ${af?.channelCount ?: 0}ch", color = Color.White, fontSize = 12.sp)
            }
        }

        // Up-next card (bottom-end): play now or cancel.
        upNext?.let { n ->
            Row(
                Modifier.align(Alignment.BottomEnd).padding(24.dp)
                    .background(Color(0xE6121826), RoundedCornerShape(12.dp)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.width(170.dp)) {
                    Text("Up next", color = XMuted, fontSize = 11.sp)
                    Text(n.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(12.dp))
                // Play now takes the same path as the automatic advance, so the offer and the
                // pending timer end the same way.
                Box(Modifier.background(XBlue, RoundedCornerShape(8.dp)).tvFocusBorder(8).clickable { selectItemAndSwitch(n, upNextState, itemState, castPlayer, player, castingState) }.padding(horizontal = 14.dp, vertical = 8.dp)) { Text("Play now", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(6.dp))
                // Clearing upNext hides the card and cancels the waiting auto-advance effect.
                Box(Modifier.tvFocusBorder(8).clickable { upNext = null }.padding(8.dp)) { Text("Cancel", color = XMuted, fontSize = 12.sp) }
            }
        }

        // Casting indicator
        if (casting) {
            // The indicator is drawn over the local video view while the CastPlayer drives the
            // receiver.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.Cast, null, Modifier.size(64.dp), tint = Color.White)
                Spacer(Modifier.height(14.dp))
                Text("Casting to your TV", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(item.title, color = Color(0xFFB9C4DC), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }

        // Buffering spinner (initial load / re-buffer)
        if (buffering && !casting) {
            // The spinner is hidden while casting, because the buffering state comes from the
            // listener on the local player.
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(52.dp), color = Color.White, strokeWidth = 3.dp)
        }

        // Seek / volume / brightness hint pill
        gestureHint?.let {
            Box(
                Modifier.align(Alignment.Center).background(Color(0xAA000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) { Text(it, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        }
        // Live channel-number entry (digits accumulate → zap on timeout).
        if (numEntry.isNotEmpty()) {
            Box(
                Modifier.align(Alignment.TopCenter).padding(top = 84.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp)).padding(horizontal = 26.dp, vertical = 14.dp)
            ) { Text("Channel $numEntry", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold) }
        }
        // Lightweight zap confirmation shown while controls are hidden.
        if (!controlsVisible) zapName?.let {
            Box(
                Modifier.align(Alignment.TopStart).padding(start = 20.dp, top = 28.dp)
                    .background(Color(0xCC000000), RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp)
            ) { Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(Color(0xFFFF5A5A), CircleShape))
                Spacer(Modifier.width(8.dp))
                Text(it, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } }
        }

        // Player controls overlay, faded in while the controls are visible.
        AnimatedVisibility(
            visible = controlsVisible,
            enter = fadeIn(), exit = fadeOut(),
        ) {
            // PlayerControls returns a composable that is invoked here with the
            // AnimatedVisibilityScope. It receives the holders themselves, so its buttons write
            // straight into this screen's state.
            PlayerControls(
                pokeState, onBack, castPlayer, player, context, xtream, itemState, epgNowState, atLiveEdgeState,
                reportState, castingState, castDialogState, tracksShownState, resizeIdxState, playerViewState,
                boostIdxState, statsState, audioOnlyState, speedState, sleepMinState, controlsVisibleState,
                zapNameState, activeRec, bufferingState, isPlayingState, durationState, positionState, epgListState,
            )(this)
        }
        // The error overlay below comes after the video and the controls, so it covers them. Its
        // retry resets the retry budget, clears the message and prepares the local player again.
        if (tracksShown) TracksSheet(player, { tracksShown = false })
        // Error overlay with retry, report and back.
        failure?.let { msg ->
            PlaybackFailed(
                msg, item.title, item.isLive,
                { retries[0] = 0; failure = null; player.prepare() },
                { report = true },
                onBack,
            )
        }
        // The dialog lists devices through MediaRouter by itself; the cast session listener
        // handles the resulting session changes.
        if (castDialog) CastDialog({ castDialog = false })
        // Branded "report broken" dialog.
        if (report) ReportDialog(item.title, { report = false }, { code -> reportStream(context, reportState, itemState, code) })
    }
}

// The failure panel shown when playback cannot continue. It draws the logo,
// the channel name and message, and the retry, report and back buttons.
@Composable
fun PlaybackFailed(message: String, channel: String, showReport: Boolean, onRetry: () -> Unit, onReport: () -> Unit, onBack: () -> Unit) {
    // The opaque background hides the video completely. PlayerScreen passes item.isLive as
    // showReport, so the report button appears for live items only.
    Box(Modifier.fillMaxSize().background(Color(0xFF0A0E17)), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            XPlayLogo(height = 64.dp, fontSize = 26.sp)
            Spacer(Modifier.height(22.dp))
            Text(channel, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(8.dp))
            Text(message, color = Color(0xFFB9C4DC), fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.background(xBlue, RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onRetry).padding(horizontal = 22.dp, vertical = 12.dp)) {
                    Text("Try again", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                if (showReport) {
                    Box(Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onReport).padding(horizontal = 22.dp, vertical = 12.dp)) {
                        Text("Tell my provider", color = Color.White, fontSize = 15.sp)
                    }
                }
                Box(Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onBack).padding(horizontal = 22.dp, vertical = 12.dp)) {
                    Text("Back", color = Color.White, fontSize = 15.sp)
                }
            }
        }
    }
}

/**
 * Report dialog: shows the channel name, lists the report reasons and hands
 * the key of the picked reason to [onPick].
 */
@Composable
fun ReportDialog(channel: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // heightIn caps the column at 420 dp before verticalScroll, so a long list of reasons scrolls
    // inside the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF121826), RoundedCornerShape(16.dp))
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            Text("What is wrong?", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(
                channel,
                color = Color(0xFF8A96B2),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            // Each entry unpacks into a key and a label. Only the key reaches onPick; the label is
            // only displayed.
            StreamReport.REASONS.forEach { (reason, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusBorder(10)
                        .clickable { onPick(reason) }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = Color(0xFFE8EDF5), fontSize = 15.sp, modifier = Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Your provider sees this, along with the channel name.",
                color = Color(0xFF8A96B2),
                fontSize = 11.sp,
            )
        }
    }
}

// Cast device picker dialog. It keeps the discovered routes and the selected
// route id in state, registers a media router callback, and lays out one row
// per route with a connect or disconnect action.
@Composable
internal fun CastDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // MediaRouter.getInstance returns one router per process, so the callback added below must be
    // removed on dispose.
    val router = remember { MediaRouter.getInstance(context) }
    // The selector matches routes that can run the default Cast media receiver.
    val selector = remember {
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            .build()
    }
    var routes by remember { mutableStateOf<List<MediaRouter.RouteInfo>>(emptyList()) }
    // This is seeded from the router at first composition; refresh keeps it current afterwards.
    var selectedId by remember { mutableStateOf(router.selectedRoute.id) }

    DisposableEffect(Unit) {
        // Re-reads the available routes and the currently selected route.
        fun refresh() {
            // Bluetooth and default routes pass the filter without the Cast category, so local
            // outputs are listed next to Cast devices. Disabled routes are never listed.
            routes = router.routes.filter {
                it.isEnabled && (it.matchesSelector(selector) || it.isDefault || it.isBluetooth)
            }
            selectedId = router.selectedRoute.id
        }
        val callback = object : MediaRouter.Callback() {
            override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteSelected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = refresh()
            override fun onRouteUnselected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = refresh()
        }
        // The active-scan flag keeps discovery running while the dialog is open. onDispose removes
        // the callback, which ends the scan this dialog asked for.
        router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        // The initial refresh fills the list at once, since the callbacks fire only when something
        // changes.
        refresh()
        onDispose { router.removeCallback(callback) }
    }

    // This is null when the selected route is filtered out of the list, for example a route that
    // is not enabled.
    val connected = routes.firstOrNull { it.id == selectedId }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color(0xFF121826), RoundedCornerShape(16.dp))
                .padding(18.dp)
        ) {
            Text("Cast to", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The searching text shows whenever the filtered list is empty, including when no
            // device is ever found.
            if (routes.isEmpty()) {
                Text(
                    "Searching for devices...", color = Color(0xFFB9C4DC),
                    fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp),
                )
            }
            routes.forEach { route ->
                val isConnected = route.id == selectedId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .tvFocusBorder(10)
                        .clickable {
                            // Tapping the connected route stops it; tapping any other route
                            // selects it. The route callbacks then refresh the state.
                            if (isConnected) router.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
                            else router.selectRoute(route)
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Cast, null, modifier = Modifier.size(22.dp),
                        tint = if (isConnected) XBlue else Color(0xFFB9C4DC),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        route.name, color = if (isConnected) Color.White else Color(0xFFB9C4DC),
                        fontSize = 15.sp, modifier = Modifier.weight(1f),
                    )
                    if (isConnected) {
                        Text("Disconnect", color = Color(0xFFFF7A7A), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            if (connected != null) {
                Spacer(Modifier.height(6.dp))
                Text("Connected to ${connected.name}", color = Color(0xFF8A96B2), fontSize = 11.sp)
            }
        }
    }
}

/**
 * setOverrideForType replaces any existing override for this group's track type with one that pins
 * trackIndex within the given group.
 */
private fun selectAudio(player: ExoPlayer, group: Tracks.Group, trackIndex: Int) {
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setOverrideForType(
            TrackSelectionOverride(
                group.mediaTrackGroup,
                trackIndex,
            ),
        )
        .build()
}

/**
 * These extension functions are the entry points the track sheet calls; both forward to the
 * private helpers in this file.
 */
internal fun ExoPlayer.tracksSheetSelectAudio(group: Tracks.Group, trackIndex: Int) = selectAudio(this, group, trackIndex)

internal fun ExoPlayer.tracksSheetSelectText(group: Tracks.Group?, trackIndex: Int) = selectText(this, group, trackIndex)

// A null group turns subtitles off.
private fun selectText(player: ExoPlayer, group: Tracks.Group?, trackIndex: Int) {
    // When a group is given, the text type is enabled again here, which undoes an "off" from the
    // subtitle preference or an earlier choice.
    val builder = player.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, group == null)
    if (group != null) {
        builder.setOverrideForType(
            TrackSelectionOverride(
                group.mediaTrackGroup,
                trackIndex,
            ),
        )
    }
    player.trackSelectionParameters = builder.build()
}

/**
 * Compact LIVE badge. The dot is red while playing and grey otherwise;
 * it is fully circular and uses solid colors (no alpha).
 */
@Composable
internal fun LiveBadge(isPlaying: Boolean) {
    val fg = Color.White
    val bg = Color(0x33FF5A5A)
    // Only the dot's color changes with isPlaying; the badge background and the text stay the
    // same.
    val dotColor = if (isPlaying) Color(0xFFFF5A5A) else Color(0xFF8A96B2)
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(dotColor, CircleShape),
        )
        Spacer(Modifier.width(6.dp))
        Text("LIVE", color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds the MediaItem that both the local player and the CastPlayer load.
 */
internal fun buildMediaItem(play: PlayItem): MediaItem {
    // Only online vod or series items get side-loaded subtitles; live, offline and other items
    // play the bare URL.
    val isVodLike = !play.offline && (play.contentType == "vod" || play.contentType == "series")
    if (!isVodLike) return MediaItem.fromUri(play.url)

    val marker = "/tv/"
    val idx = play.url.indexOf(marker)
    // A URL without the marker, or one that starts with it, plays without subtitles.
    if (idx <= 0) return MediaItem.fromUri(play.url)

    val subBase = play.url.substring(0, idx + marker.length) + "subs.php"
    // The LinkedHashSet keeps English first and drops the device language when it is also English.
    val langs = LinkedHashSet<String>()
    langs.add("en")
    val device = Locale.getDefault().language.lowercase(Locale.ROOT)
    if (device.isNotEmpty() && device != "en") langs.add(device)

    val configs = ArrayList<MediaItem.SubtitleConfiguration>()
    for (lang in langs) {
        val qs = if (play.contentType == "series") {
            // The episode id must split into at least three parts on underscores; the second and
            // third become the s and e parameters, e.g. 12_3_7 gives s=3&e=7. A shorter id skips
            // every language and leaves configs empty.
            val parts = play.episodeId?.split("_") ?: emptyList()
            if (parts.size < 3) continue
            "type=series&id=${play.contentId}&s=${parts[1]}&e=${parts[2]}&lang=$lang"
        } else {
            "type=movie&id=${play.contentId}&lang=$lang"
        }
        // The label is the language name in English, e.g. "de" gives "German". If no name is
        // found, the code is upper-cased instead.
        val label = Locale(lang).getDisplayLanguage(Locale.ENGLISH).ifEmpty { lang.uppercase(Locale.ROOT) }
        configs.add(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse("$subBase?$qs"))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage(lang)
                .setLabel(label)
                .build()
        )
    }
    // With no subtitle configurations built, the plain item is returned, just as for non-vod
    // content.
    if (configs.isEmpty()) return MediaItem.fromUri(play.url)
    return MediaItem.Builder().setUri(play.url).setSubtitleConfigurations(configs).build()
}

@Composable
internal fun TrackRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selectable row whose dot is filled with the accent color when selected; the caller decides
    // what selection means.
    Row(
        Modifier
            .fillMaxWidth()
            .tvFocusBorder(10)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(
                    if (selected) XBlue else Color(0x33FFFFFF),
                    CircleShape,
                ),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = if (selected) Color.White else Color(0xFFB9C4DC),
            fontSize = 14.sp,
        )
    }
}

// EPG progress bar: the current programme's start and end times, its title and a
// progress fill, followed by the list of upcoming programmes.
@Composable
internal fun EpgBar(programme: PlayerProgramme, upcoming: List<PlayerProgramme>) {
    // The formatter is remembered per composition and formats clock times as HH:mm in the device
    // locale.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // The clock is read during composition, so the progress fill moves only when this composable
    // recomposes.
    val nowSec = System.currentTimeMillis() / 1000L
    // For example, start 1000, stop 4600 and now 2800 give 1800 / 3600 = 0.5. A zero or negative
    // length gives 0 instead of dividing by zero.
    val progress = if (programme.stop > programme.start) {
        (((nowSec - programme.start).toFloat()) / (programme.stop - programme.start).toFloat())
            .coerceIn(0f, 1f)
    } else 0f
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fmt.format(Date(programme.start * 1000L)), color = XBlueBright, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            Text(programme.title.ifBlank { "-" }, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(fmt.format(Date(programme.stop * 1000L)), color = Color(0xFFB9C4DC), fontSize = 11.sp)
        }
        Box(
            modifier = Modifier.padding(top = 5.dp).fillMaxWidth().height(3.dp)
                .background(Color(0x33FFFFFF), RoundedCornerShape(2.dp))
        ) {
            // fillMaxWidth(progress) makes the fill's width that fraction of the track; a progress
            // of 0 draws no fill.
            Box(
                modifier = Modifier.fillMaxWidth(progress).height(3.dp)
                    .background(XBlue, RoundedCornerShape(2.dp))
            )
        }
        // The heading and rows appear only when the caller passes upcoming programmes.
        if (upcoming.isNotEmpty()) {
            Text("Coming up", modifier = Modifier.padding(top = 8.dp), color = XBlueBright, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            for (p in upcoming) {
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(fmt.format(Date(p.start * 1000L)), color = Color(0xFF8A96B2), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp))
                    Text(p.title.ifBlank { "-" }, color = Color(0xFF8A96B2), fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Turns milliseconds into h:mm:ss or m:ss, e.g. 3,725,000 gives 1:02:05 and 65,000 gives 1:05.
 * Zero or negative input gives 0:00.
 */
internal fun formatTime(ms: Long): String {
    if (ms <= 0L) return "0:00"
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // String.format uses the default locale; hours appear only when there is at least one whole
    // hour.
    return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds) else String.format("%d:%02d", minutes, seconds)
}

// Setters and readers for the player screen's state holders.
private fun setPlayItem(owner: MutableState<PlayItem>, value: PlayItem) { owner.value = value }

private fun setPlayerString(owner: MutableState<String>, value: String) { owner.value = value }

private fun setPlayerTime(owner: MutableLongState, value: Long) { owner.longValue = value }

private fun setPlayerPosition(owner: MutableLongState, value: Long) { owner.longValue = value }

private fun setProgramme(owner: MutableState<PlayerProgramme?>, value: PlayerProgramme) { owner.value = value }

private fun setProgrammes(owner: MutableState<List<PlayerProgramme>>, value: List<PlayerProgramme>) { owner.value = value }

internal fun readIntState(owner: State<Int?>): Int? = owner.value

private fun setPlayerView(owner: MutableState<PlayerView>, value: PlayerView) { owner.value = value }

internal fun setPlayerIndex(owner: MutableIntState, value: Int) { owner.intValue = value }

private fun setPlayerFloat(owner: MutableFloatState, value: Float) { owner.floatValue = value }

private fun readFloatState(owner: State<Float>): Float = owner.value

private fun readStringState(owner: State<String>): String = owner.value

private fun setPlayerInt(owner: MutableIntState, value: Int) { owner.intValue = value }

private fun setRoutes(owner: MutableState<List<MediaRouter.RouteInfo>>, value: List<MediaRouter.RouteInfo>) { owner.value = value }
