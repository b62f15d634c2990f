/*
 * Draws the player's overlay: a top bar of action buttons, a centre rewind, play/pause and forward
 * row, and a bottom strip. The bottom strip is a seek slider for on-demand items, or the programme
 * guide and live-edge status for live items. PlayerControls receives every value as a Compose
 * state holder owned by its caller. It reads them during composition, so the overlay redraws when
 * they change, and it writes them from click handlers, which is how it asks the caller to open
 * sheets or change modes. Each playback command in this file calls transport(castPlayer, player,
 * casting) at click time, and the item's isLive flag decides which buttons and which bottom strip
 * appear.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Rational
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.key.onKeyEvent
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import live.xproject.xplay.R
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.service.RecordingService
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright

/**
 * Keeps no state of its own beyond its constructor arguments. Writes such as showTracks = true or
 * a new resizeIdx are how the overlay hands requests to the rest of the player. A null castPlayer
 * hides the cast button. context is used to start activities and, when it is an Activity, to enter
 * picture-in-picture. recordingStreamId is only read, never written, by this class.
 */
internal class PlayerControls(
    private val lastInput: MutableState<Int>,
    private val onBack: () -> Unit,
    private val castPlayer: CastPlayer?,
    private val player: ExoPlayer,
    private val context: Context,
    private val repo: XtreamRepository,
    private val item: MutableState<PlayItem>,
    private val epgNow: MutableState<PlayerProgramme?>,
    private val atLiveEdge: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>,
    private val casting: MutableState<Boolean>,
    private val showCast: MutableState<Boolean>,
    private val showTracks: MutableState<Boolean>,
    private val resizeIdx: MutableIntState,
    private val playerView: MutableState<PlayerView?>,
    private val boostIdx: MutableIntState,
    private val showInfo: MutableState<Boolean>,
    private val audioOnly: MutableState<Boolean>,
    private val speed: MutableFloatState,
    private val sleepMin: MutableIntState,
    private val controlsVisible: MutableState<Boolean>,
    private val zapName: MutableState<String?>,
    private val recordingStreamId: State<Int?>,
    private val buffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val position: MutableLongState,
    private val epgList: MutableState<List<PlayerProgramme>>,
) {
    /**
     * Reading each holder's value inside this function subscribes the overlay to it, so any change
     * to item, buffering, position and the rest recomposes the controls without extra wiring.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // remember keeps one LastInputCounter bound to lastInput across recompositions instead of
        // building a new one on every pass. The three-stop gradient darkens the top and bottom
        // (0xCC alpha) and leaves the centre clear, so white icons stay readable over bright
        // video.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onKeyEvent(remember { LastInputCounter(lastInput) })
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xCC000000),
                            Color.Transparent,
                            Color(0xCC000000),
                        ),
                    ),
                ),
        ) {
            // ── Top bar ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back has no circular fill, unlike the action buttons after it, and its click
                // calls onBack directly.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tvFocusBorder(22)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.ArrowBack,
                        stringResource(R.string.back),
                        tint = Color.White,
                    )
                }

                Spacer(Modifier.width(6.dp))

                // weight(1f) gives the title column whatever width the fixed 44dp buttons leave.
                // Long titles therefore ellipsize to one line instead of pushing buttons off the
                // row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.value.title,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (item.value.isLive) {
                        // Live items prefer the airing programme's title and fall back to the item
                        // subtitle. Example: epgNow null and subtitle "News" shows "Now: News". If
                        // both are null or blank, the line is omitted.
                        val epgTitle = epgNow.value?.title ?: item.value.subtitle
                        if (!epgTitle.isNullOrBlank()) {
                            Text(
                                text = "Now: $epgTitle",
                                color = XBlueBright,
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    } else {
                        // On-demand items show the subtitle as-is whenever it is non-null; unlike
                        // the live branch, there is no blank check here.
                        item.value.subtitle?.let { sub ->
                            Text(
                                text = sub,
                                color = Color(0xFFB9C4DC),
                                fontSize = 12.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }

                Spacer(Modifier.width(8.dp))

                if (item.value.isLive) {
                    // LiveBadge is given only atLiveEdge, so its appearance follows whether
                    // playback sits at the live edge.
                    LiveBadge(atLiveEdge.value)
                    Spacer(Modifier.width(8.dp))
                }

                // Report/flag button
                if (item.value.isLive) {
                    // The click only sets showReport; whatever owns that state draws the report
                    // UI.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color(0x22FFFFFF), CircleShape)
                            .tvFocusBorder(22)
                            .clickable { showReport.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Flag,
                            contentDescription = "Report",
                            tint = Color.White,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                }

                // Cast
                if (castPlayer != null) {
                    // Shown only when a CastPlayer was supplied, and the click only sets showCast.
                    // The fill and tint switch to the blue active pair (0x332B6FF0 fill,
                    // XBlueBright icon) while casting is true. Boost, info, audio-only and sleep
                    // use the same pair against the idle 0x22FFFFFF fill.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(
                                if (casting.value) Color(0x332B6FF0) else Color(0x22FFFFFF),
                                CircleShape,
                            )
                            .tvFocusBorder(22)
                            .clickable { showCast.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Cast,
                            contentDescription = "Cast",
                            tint = if (casting.value) XBlueBright else Color.White,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                }

                // Tracks
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22)
                        .clickable { showTracks.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Subtitles,
                        contentDescription = "Tracks",
                        tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                }

                Spacer(Modifier.width(8.dp))

                // Aspect ratio
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22)
                        .clickable {
                            // Cycles resizeIdx 0 → 1 → 2 → 0. The index lives in caller state, so
                            // it advances even when playerView is null and the safe call below
                            // skips the view update.
                            resizeIdx.intValue = (resizeIdx.intValue + 1) % 3
                            // Applies the new index at once: 0 is FIT, 1 is ZOOM, anything else is
                            // FILL. Example: from FILL (2), (2 + 1) % 3 = 0 selects FIT.
                            playerView.value?.resizeMode = when (resizeIdx.intValue) {
                                0 -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                                1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.AspectRatio,
                        contentDescription = "Aspect ratio",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }

                Spacer(Modifier.width(8.dp))

                // Volume boost
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            if (boostIdx.intValue > 0) Color(0x332B6FF0) else Color(0x22FFFFFF),
                            CircleShape,
                        )
                        .tvFocusBorder(22)
                        .clickable { boostIdx.intValue = (boostIdx.intValue + 1) % 3 },
                    contentAlignment = Alignment.Center,
                ) {
                    // The click above cycles boostIdx 0 → 1 → 2 → 0. Any non-zero level lights the
                    // fill and icon blue, and what each level does is decided by the state's
                    // owner.
                    Icon(
                        Icons.Rounded.VolumeUp,
                        contentDescription = "Volume boost",
                        tint = if (boostIdx.intValue > 0) XBlueBright else Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }

                Spacer(Modifier.width(8.dp))

                // Info
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            if (showInfo.value) Color(0x332B6FF0) else Color(0x22FFFFFF),
                            CircleShape,
                        )
                        .tvFocusBorder(22)
                        .clickable { showInfo.value = !showInfo.value },
                    contentAlignment = Alignment.Center,
                ) {
                    // Info and audio-only are plain boolean toggles of caller state. Their
                    // highlight mirrors that boolean, so a second press undoes the first and
                    // clears the blue.
                    Icon(
                        Icons.Rounded.Info,
                        contentDescription = "Stream info",
                        tint = if (showInfo.value) XBlueBright else Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }

                Spacer(Modifier.width(8.dp))

                // Audio-only
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            if (audioOnly.value) Color(0x332B6FF0) else Color(0x22FFFFFF),
                            CircleShape,
                        )
                        .tvFocusBorder(22)
                        .clickable { audioOnly.value = !audioOnly.value },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.MusicNote,
                        contentDescription = "Audio only",
                        tint = if (audioOnly.value) XBlueBright else Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }

                // Playback speed (VOD only)
                if (!item.value.isLive) {
                    // The spacer sits inside the on-demand condition, so live items don't get a
                    // double gap where the speed button would be.
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color(0x22FFFFFF), CircleShape)
                            .tvFocusBorder(22)
                            .clickable {
                                // The cycle runs 1 → 1.25 → 1.5 → 2 → 0.5 → 0.75 → 1. From normal
                                // speed, presses go faster first and reach the slower speeds only
                                // after 2x.
                                val steps = listOf(1f, 1.25f, 1.5f, 2f, 0.5f, 0.75f)
                                // indexOf uses exact float equality. A speed missing from the
                                // list, such as 1.1 set elsewhere, gives -1 and is treated as
                                // index 0, so the next press picks 1.25.
                                val i = steps.indexOf(speed.floatValue).let { if (it < 0) 0 else it }
                                // The modulo wraps the end of the list: from 0.75 (index 5), (5 +
                                // 1) % 6 = 0 selects 1.
                                speed.floatValue = steps[(i + 1) % steps.size]
                                // The state is updated before the call, and runCatching discards
                                // any exception from setPlaybackSpeed. The label therefore shows
                                // the new step even if the transport rejects it.
                                runCatching { transport(castPlayer, player, casting).setPlaybackSpeed(speed.floatValue) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Whole speeds drop the decimal: 2f gives "2x" and 1f gives "1x", while
                        // 1.25f and 0.5f print as "1.25x" and "0.5x".
                        val label = if (speed.floatValue % 1f == 0f) "${speed.floatValue.toInt()}x" else "${speed.floatValue}x"
                        Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                Spacer(Modifier.width(8.dp))

                // Sleep timer (cycles off→15→30→60→90→off)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            if (sleepMin.intValue > 0) Color(0x332B6FF0) else Color(0x22FFFFFF),
                            CircleShape,
                        )
                        .tvFocusBorder(22)
                        .clickable {
                            // Values are minutes, and 0 means the timer is off.
                            val steps = listOf(0, 15, 30, 60, 90)
                            // A value outside the list, such as 45, maps to index 0, so the next
                            // press picks 15. From 90 (index 4), (4 + 1) % 5 = 0 turns the timer
                            // off.
                            val i = steps.indexOf(sleepMin.intValue).let { if (it < 0) 0 else it }
                            sleepMin.intValue = steps[(i + 1) % steps.size]
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // While a timer is set, the button shows its minutes, for example "30m", in
                    // place of the moon icon.
                    if (sleepMin.intValue > 0) {
                        Text("${sleepMin.intValue}m", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    } else {
                        Icon(Icons.Rounded.Bedtime, contentDescription = "Sleep timer", tint = Color.White, modifier = Modifier.size(20.dp))
                    }
                }

                Spacer(Modifier.width(8.dp))

                // External player (open the current source in another app)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(Color(0x22FFFFFF), CircleShape)
                        .tvFocusBorder(22)
                        .clickable {
                            runCatching {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(Uri.parse(item.value.url), "video/*")
                                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context
                                    // is not an Activity. It is set on the chooser as well,
                                    // because the chooser is the intent actually started.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                context.startActivity(Intent.createChooser(intent, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.OpenInNew,
                        contentDescription = "External player",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }

                // Picture-in-Picture
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // PictureInPictureParams and enterPictureInPictureMode(params) exist only from
                    // API 26 (Android O). The guard therefore wraps the whole button, spacer
                    // included.
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color(0x22FFFFFF), CircleShape)
                            .tvFocusBorder(22)
                            .clickable {
                                runCatching {
                                    // Requests a fixed 16:9 window whatever the stream's real
                                    // shape. The safe cast skips the request when context is not
                                    // an Activity.
                                    val p = PictureInPictureParams.Builder()
                                        .setAspectRatio(Rational(16, 9)).build()
                                    (context as? Activity)?.enterPictureInPictureMode(p)
                                    // Hides the overlay so it doesn't cover the small PiP window.
                                    // It runs even when the cast above skipped PiP, but not if
                                    // building the params threw.
                                    controlsVisible.value = false
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.PictureInPictureAlt,
                            contentDescription = "Picture in picture",
                            tint = Color.White,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }

                // Channel zap controls + last-channel recall (live only)
                if (item.value.isLive && Playback.channels.size > 1) {
                    // Zap buttons need at least two entries in Playback.channels. The last
                    // argument to zapBy is the step: -1 for down, 1 for up.
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color(0x22FFFFFF), CircleShape)
                            .tvFocusBorder(22)
                            .clickable { zapBy(item, repo, zapName, castPlayer, player, casting, -1) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Channel down", tint = Color.White, modifier = Modifier.size(24.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color(0x22FFFFFF), CircleShape)
                            .tvFocusBorder(22)
                            .clickable { zapBy(item, repo, zapName, castPlayer, player, casting, 1) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "Channel up", tint = Color.White, modifier = Modifier.size(24.dp))
                    }
                }

                // Playback.lastChannel is read here to decide visibility and read again inside the
                // click. The click uses the value current at press time and does nothing if it has
                // become null.
                if (item.value.isLive && Playback.lastChannel != null) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color(0x22FFFFFF), CircleShape)
                            .tvFocusBorder(22)
                            .clickable { Playback.lastChannel?.let { zapTo(repo, item, zapName, castPlayer, player, casting, it) } },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.Replay, contentDescription = "Last channel", tint = Color.White, modifier = Modifier.size(22.dp))
                    }
                }

                // Record button (live)
                if (item.value.isLive) {
                    Spacer(Modifier.width(8.dp))
                    // `recordingStreamId` holds the stream id being recorded, or null. Only a match
                    // with this item counts, so while another stream records, this button still
                    // offers to start.
                    val recording = recordingStreamId.value == item.value.streamId
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(
                                if (recording) Color(0x33FF5A5A) else Color(0x22FFFFFF),
                                CircleShape,
                            )
                            .tvFocusBorder(22)
                            .clickable {
                                // If this item is the one recording, the click stops it. Otherwise
                                // it starts recording, passing the item's URL, its subtitle
                                // falling back to its title, its title and its stream id, in that
                                // order.
                                if (recording) RecordingService.stop(context) else {
                                    RecordingService.start(
                                        context,
                                        item.value.url,
                                        item.value.subtitle ?: item.value.title,
                                        item.value.title,
                                        item.value.streamId,
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The stop square replaces the red dot while recording. Both use the same
                        // red tint, and the red-tinted fill (0x33FF5A5A) marks the active state.
                        val icon = if (recording) Icons.Rounded.Stop else Icons.Rounded.FiberManualRecord
                        Icon(icon, stringResource(R.string.record), tint = Color(0xFFFF5A5A), modifier = Modifier.size(24.dp))
                    }
                }
            }

            // ── Centre transport ──
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Rewind and forward call seekBack and seekForward on whatever transport returns,
                // so that object decides the jump length; the icons only depict 10 and 30.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .tvFocusBorder(26)
                        .clickable { transport(castPlayer, player, casting).seekBack() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Replay10,
                        stringResource(R.string.player_rewind),
                        tint = Color.White,
                        modifier = Modifier.size(38.dp),
                    )
                }

                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .background(XBlue, CircleShape)
                        .tvFocusBorder(22)
                        .clickable {
                            // Chooses the action from playWhenReady rather than the isPlaying
                            // value that drives the icon. A press while playWhenReady is true
                            // pauses, even during buffering.
                            val p = transport(castPlayer, player, casting)
                            if (p.playWhenReady) {
                                p.pause()
                            } else {
                                p.play()
                                // Only starting playback hides the controls. After a pause the
                                // overlay stays up for the next action.
                                controlsVisible.value = false
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // While buffering is true, the spinner replaces the icon, but the button stays
                    // clickable and still toggles.
                    if (buffering.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(34.dp),
                            color = Color.White,
                            strokeWidth = 3.dp,
                        )
                    } else {
                        Icon(
                            if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            stringResource(
                                if (isPlaying.value) R.string.player_pause else R.string.player_play,
                            ),
                            tint = Color.White,
                            modifier = Modifier.size(44.dp),
                        )
                    }
                }

                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .tvFocusBorder(26)
                        .clickable { transport(castPlayer, player, casting).seekForward() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Forward30,
                        stringResource(R.string.player_forward),
                        tint = Color.White,
                        modifier = Modifier.size(38.dp),
                    )
                }
            }

            // ── Bottom seek bar ──
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // The slider needs a positive duration to have a non-empty valueRange. An
                // on-demand item whose duration is still 0 matches neither branch, so the bottom
                // strip stays empty until a duration arrives.
                if (!item.value.isLive && duration.longValue > 0L) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(formatTime(position.longValue), color = Color.White, fontSize = 12.sp)
                        // position is clamped into 0..duration so the thumb cannot leave
                        // valueRange. Example: position 125000 with duration 120000 draws the
                        // thumb at 120000. Each drag change calls seekTo right away with the value
                        // truncated to a Long.
                        Slider(
                            value = position.longValue
                                .coerceIn(0L, duration.longValue)
                                .toFloat(),
                            onValueChange = { v ->
                                transport(
                                    castPlayer,
                                    player,
                                    casting,
                                ).seekTo(v.toLong())
                            },
                            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                            valueRange = 0f..duration.longValue.toFloat(),
                            colors = SliderDefaults.colors(
                                thumbColor = XBlueBright,
                                activeTrackColor = XBlue,
                                inactiveTrackColor = Color(0x55FFFFFF),
                            ),
                        )
                        Text(
                            formatTime(duration.longValue),
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                } else if (item.value.isLive) {
                    // With no current programme in epgNow, both the guide bar and its spacer are
                    // skipped.
                    epgNow.value?.let { now ->
                        // Next ~3h of programmes beyond the one airing now, from the loaded guide.
                        val cutoff = System.currentTimeMillis() / 1000 + 3 * 3600
                        // Keeps programmes that start at or after the current one ends and before
                        // cutoff, then takes the first five in epgList order. Example: now.stop
                        // 1000 with the clock at 900 gives cutoff 11700. Starts at 1000 and 4600
                        // qualify, while 900 (not after the end) and 12000 (past cutoff) do not.
                        val timeline = epgList.value.filter { it.start >= now.stop && it.start < cutoff }.take(5)
                        EpgBar(now, timeline)
                        Spacer(Modifier.height(10.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Text and colour both follow atLiveEdge: red "live" at the edge, grey
                        // "timeshift paused" behind it.
                        Text(
                            text = stringResource(
                                if (atLiveEdge.value) R.string.live else R.string.timeshift_paused,
                            ),
                            color = Color(if (atLiveEdge.value) 0xFFFF5A5A else 0xFFB9C4DC),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The weighted spacer pushes the back-to-live pill to the right edge of
                        // the row.
                        Spacer(Modifier.weight(1f))
                        if (!atLiveEdge.value) {
                            Row(
                                modifier = Modifier
                                    .background(XBlue, RoundedCornerShape(20.dp))
                                    .tvFocusBorder(22)
                                    .clickable {
                                        // Seeks to the default position, then calls play so a
                                        // paused timeshift resumes. transport is evaluated
                                        // separately for each of the two calls.
                                        transport(castPlayer, player, casting).seekToDefaultPosition()
                                        transport(castPlayer, player, casting).play()
                                    }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // contentDescription is null because the text next to it already
                                // labels the pill.
                                Icon(
                                    Icons.Rounded.SkipNext,
                                    null,
                                    tint = Color.White,
                                    modifier = Modifier.size(18.dp),
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    stringResource(R.string.back_to_live),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
