/*
 * Holds the player screen's actions: channel zapping, switching items with progress saving,
 * volume, stream reports, listing cast routes and a dialog for picking audio and subtitle tracks,
 * plus one-line readers and writers for Compose state holders. transport decides which Player gets
 * commands, and zapTo, switchTo and setVol all send their commands through it. zapTo and switchTo
 * each write the new item to currentItemState first and then copy it into Playback.current, so the
 * two stay in step. zapBy turns a step count into a wrapped index into Playback.channels and hands
 * that channel to zapTo. selectItemAndSwitch clears the up-next offer and then calls switchTo.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.repository.XtreamRepository
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.util.UnstableApi
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import live.xproject.xplay.ui.theme.XBlueBright

/**
 * Every read of the current item here goes through this call, so a read made after setCurrentItem
 * sees the new item; zapTo and switchTo rely on that.
 */
internal fun currentItem(currentItemState: MutableState<PlayItem>): PlayItem =
    currentItemState.value

internal fun setCurrentItem(currentItemState: MutableState<PlayItem>, value: PlayItem) { currentItemState.value = value }

internal fun writeZapLabel(state: MutableState<String?>, value: String?) { state.value = value }

internal fun writeUrlOverride(state: MutableState<String?>, value: String?) { state.value = value }

internal fun writeUpNext(state: MutableState<PlayItem?>, value: PlayItem?) { state.value = value }

internal fun writeGestureHint(state: MutableState<String?>, value: String?) { state.value = value }

internal fun writeVolume(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun readText8(state: MutableState<String>): String = state.value

internal fun readFlag19(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag23(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag26(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText28(state: MutableState<String>): String = state.value

// Pick the controller for whichever route we're on, so every transport action targets the active
// player.
internal fun transport(
    castPlayer: CastPlayer?,
    exo: ExoPlayer,
    casting: MutableState<Boolean>
): Player {
    // Cast is used only when a cast player exists and casting is true; otherwise, including after a
    // disconnect, commands go to the local ExoPlayer.
    if (castPlayer != null && casting.value) return castPlayer
    return exo
}

/**
 * Tunes a live channel. It first saves the channel being left, then replaces the item, updates the
 * label and finally loads the stream's URL on the active player.
 */
internal fun zapTo(
    repo: XtreamRepository,
    currentItemState: MutableState<PlayItem>,
    zapLabel: MutableState<String?>,
    castPlayer: CastPlayer?,
    exo: ExoPlayer,
    casting: MutableState<Boolean>,
    ch: ZapChannel
) {
    // remember where we came from (only when actually switching)
    if (currentItem(currentItemState).isLive && currentItem(currentItemState).streamId != ch.streamId) {
        // The channel being left is saved only when it is live and differs from the target, so
        // zapping to the same stream keeps the earlier lastChannel; its number falls back to 0 if
        // its streamId is not in Playback.channels.
        Playback.lastChannel = ZapChannel(
            num = Playback.channels.firstOrNull { it.streamId == currentItem(currentItemState).streamId }?.num ?: 0,
            name = currentItem(currentItemState).title, streamId = currentItem(currentItemState).streamId,
            logo = currentItem(currentItemState).logo, hasArchive = currentItem(currentItemState).hasArchive
        )
    }
    // The playback URL comes from the repository for the stream id; the title, logo and archive
    // flag are copied from the ZapChannel.
    setCurrentItem(currentItemState, PlayItem(
        title = ch.name,
        url = repo.liveUrl(ch.streamId),
        isLive = true,
        streamId = ch.streamId,
        logo = ch.logo,
        hasArchive = ch.hasArchive
    ))
    // This must follow setCurrentItem because it reads the state back to get the new item.
    Playback.current = currentItem(currentItemState)
    // A channel with num 12 named News gives the label "12  News" with two spaces; num 0, such as
    // the fallback above, shows the name alone.
    writeZapLabel(zapLabel, if (ch.num > 0) "${ch.num}  ${ch.name}" else ch.name)
    val c = transport(castPlayer, exo, casting)
    // The media item is built straight from the URI, while switchTo uses buildMediaItem on the
    // whole PlayItem.
    c.setMediaItem(MediaItem.fromUri(currentItem(currentItemState).url))
    c.prepare()
    c.play()
}

/**
 * delta is the number of channels to move, either forward or backward, around the
 * Playback.channels list.
 */
internal fun zapBy(
    currentItemState: MutableState<PlayItem>,
    repo: XtreamRepository,
    zapLabel: MutableState<String?>,
    castPlayer: CastPlayer?,
    exo: ExoPlayer,
    casting: MutableState<Boolean>,
    delta: Int
) {
    val channels = Playback.channels
    // With no channel list loaded, zapping does nothing.
    if (channels.isEmpty()) return
    // If the current stream is not in the list, indexOfFirst returns -1, which is raised to 0, so
    // stepping starts from the first channel.
    val cur = channels.indexOfFirst { it.streamId == currentItem(currentItemState).streamId }.coerceAtLeast(0)
    // Kotlin's % keeps the sign of the left operand, so size is added and the result taken mod
    // size again. With 5 channels, cur 0 and delta -1: -1 % 5 = -1, plus 5 is 4, 4 % 5 = 4, the
    // last channel. With cur 4 and delta +1: 5 % 5 = 0, plus 5 is 5, 5 % 5 = 0.
    val next = (((cur + delta) % channels.size) + channels.size) % channels.size
    zapTo(repo, currentItemState, zapLabel, castPlayer, exo, casting, channels[next])
}

// the episode that follows the one now playing, or null if it's the last (or unknown)
internal fun nextEpisode(currentItemState: MutableState<PlayItem>): PlayItem? {
    // Only series items have a next episode; any other content type returns null.
    if (currentItem(currentItemState).contentType != "series") return null
    val eps = Playback.episodes
    // Entries with a null episodeId are never matched, so a current item without an episodeId
    // gives -1 and so null.
    val idx = eps.indexOfFirst { it.episodeId != null && it.episodeId == currentItem(currentItemState).episodeId }
    // With 3 episodes and the current one at index 2, idx + 1 = 3 is not below 3, so the last
    // episode returns null.
    return if (idx >= 0 && idx + 1 < eps.size) eps[idx + 1] else null
}

/**
 * Switches to another item on the active player. Before the switch it records progress and watched
 * state for the VOD or series item being left.
 */
private fun switchTo(
    currentItemState: MutableState<PlayItem>,
    castPlayer: CastPlayer?,
    exo: ExoPlayer,
    casting: MutableState<Boolean>,
    item: PlayItem
) {
    // remember progress on what we're leaving (VOD/series only)
    val leaving = currentItem(currentItemState)
    if (leaving.contentType == "vod" || leaving.contentType == "series") {
        val c = transport(castPlayer, exo, casting)
        // Uses the player's duration when it is positive and known; 0 or C.TIME_UNSET falls back
        // to the current position. The chosen value is saved as both position and duration.
        val dur = c.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: c.currentPosition
        ServiceLocator.library.saveProgress(ContinueItem(
            contentType = leaving.contentType, contentId = leaving.contentId, title = leaving.title,
            poster = leaving.poster, ext = leaving.ext, episodeId = leaving.episodeId,
            subtitle = leaving.subtitle, positionMs = dur, durationMs = dur,
            updatedAt = System.currentTimeMillis()
        ))
        // and mark a series episode as watched
        if (leaving.contentType == "series" && !leaving.episodeId.isNullOrBlank()) {
            ServiceLocator.library.markWatched(leaving.contentId, leaving.episodeId)
        }
    }
    // The new item is set only after progress is saved, because the save reads the old item from
    // the same state.
    setCurrentItem(currentItemState, item)
    Playback.current = item
    val c = transport(castPlayer, exo, casting)
    // The media item comes from buildMediaItem for the full PlayItem, then it is prepared and
    // played in the same order as in zapTo.
    c.setMediaItem(buildMediaItem(item))
    c.prepare()
    c.play()
}

private fun readFlag38(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag39(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readCount41(state: MutableState<Int>): Int = state.value

internal fun writeCount42(state: MutableState<Int>, value: Int) { state.value = value }

internal fun readFlag44(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag45(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readLong47(state: MutableLongState): Long = state.longValue

internal fun readLong50(state: MutableLongState): Long = state.longValue

internal fun readFlag53(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag54(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readProgramme56(state: MutableState<PlayerProgramme>): PlayerProgramme =
    state.value

private fun readProgramme59(state: MutableState<PlayerProgramme>): PlayerProgramme =
    state.value

internal fun readProgrammes62(state: MutableState<List<PlayerProgramme>>): List<PlayerProgramme> =
    state.value

private fun readFlag66(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag67(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readPlayerView69(state: MutableState<PlayerView?>): PlayerView? = state.value

internal fun readFlag72(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag73(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readIndex75(state: MutableIntState): Int = state.intValue

internal fun readFlag78(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag79(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readItem81(state: MutableState<PlayItem?>): PlayItem? = state.value

internal fun readCount103(state: MutableIntState): Int = state.intValue

internal fun readFloat106(state: MutableFloatState): Float = state.floatValue

internal fun readCount109(state: MutableIntState): Int = state.intValue

internal fun readFlag112(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag113(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// attach the playback listener to the local player and detach/clean up when the effect leaves
private fun DisposableEffectScope.createPlayerEffect(
    exo: ExoPlayer,
    retries: IntArray,
    urlOverride: MutableState<*>,
    pendingResume: MutableState<*>,
    appliedTracks: MutableState<*>,
    currentItemState: MutableState<*>,
    activity: Activity,
    ensureControlsVisible: () -> Unit,
    context: Context,
    lastPositionMs: MutableState<*>,
    castPlayer: CastPlayer?,
    playerPositionMs: MutableState<*>,
): DisposableEffectResult {
    // One listener object is given the shared retry counter and states. It is added to the local
    // ExoPlayer only, never to the cast player.
    val listener = PlayerListener(retries, urlOverride, pendingResume, appliedTracks, currentItemState, exo, activity, ensureControlsVisible, context, lastPositionMs)
    exo.addListener(listener)
    // The same listener goes to PlayerDispose, the effect's result, so it is the object the
    // dispose step has to work with when the effect leaves composition.
    return PlayerDispose(castPlayer, exo, listener, appliedTracks, playerPositionMs)
}

internal fun selectItemAndSwitch(item: PlayItem, upNext: MutableState<PlayItem?>, currentItemState: MutableState<PlayItem>, castPlayer: CastPlayer?, exo: ExoPlayer, casting: MutableState<Boolean>) {
    // The up-next offer is cleared before switching so it doesn't stay open over the new item.
    writeUpNext(upNext, null)
    switchTo(currentItemState, castPlayer, exo, casting, item)
}

// retry from scratch: clear the override URL, reset the retry count and restart at the default position
private fun restartPlayback(retries: IntArray, player: ExoPlayer, urlOverride: MutableState<String?>) {
    // The override is cleared and the retry counter reset to 0 before prepare, so the restart
    // begins with no override and a fresh count.
    writeUrlOverride(urlOverride, null)
    retries[0] = 0
    // Seeking to the default position drops the old playback point before preparing again.
    player.seekToDefaultPosition()
    player.prepare()
    player.play()
}

internal fun reportStream(
    ctx: Context,
    showReport: MutableState<Boolean>,
    currentItemState: MutableState<PlayItem>,
    code: String
) {
    // The report dialog is hidden before the report is sent.
    showReport.value = false
    // The report carries the current item's streamId and title plus the code the user picked.
    StreamReport.report(currentItem(currentItemState).streamId, currentItem(currentItemState).title, code)
    Toast.makeText(ctx, "Sent to your provider, thanks", Toast.LENGTH_SHORT).show()
}

// clamp to 0..1, apply to the active player (failures ignored) and show the level as a percentage
internal fun setVol(volume: MutableFloatState, castPlayer: CastPlayer?, exo: ExoPlayer, casting: MutableState<Boolean>, gestureHint: MutableState<String?>, value: Float) {
    // Example: 1.3 is clamped to 1.0 and shows "Volume 100%"; 0.456 shows "Volume 45%", because
    // toInt drops the fraction.
    val v = value.coerceIn(0f, 1f)
    writeVolume(volume, v)
    // If setting the volume on the player throws, runCatching swallows the error, and the stored
    // volume and hint still update.
    runCatching { transport(castPlayer, exo, casting).volume = v }
    writeGestureHint(gestureHint, "Volume ${(v * 100).toInt()}%")
}

private fun readText115(state: MutableState<String?>): String? = state.value

private fun readText118(state: MutableState<String?>): String? = state.value

private fun readFloat124(state: MutableFloatState): Float = state.floatValue

private fun MutableState<List<MediaRouter.RouteInfo>>.castDialogRoutes(): List<MediaRouter.RouteInfo> = value

private fun MutableState<String>.castDialogSelected(): String = value

private fun MutableState<List<MediaRouter.RouteInfo>>.castDialogSetRoutes(routes: List<MediaRouter.RouteInfo>) { value = routes }

private fun MutableState<String>.castDialogSetSelected(id: String) { value = id }

/**
 * Public entry point for the cast dialog; it delegates to the private MediaRouter extension below.
 */
internal fun refreshCastRoutes(
    router: MediaRouter,
    selector: MediaRouteSelector,
    routes: MutableState<List<MediaRouter.RouteInfo>>,
    selected: MutableState<String>,
) = router.castDialogRefresh(selector, routes, selected)

/** Reloads the enabled, non-default cast routes matching [selector] and the selected route id. */
private fun MediaRouter.castDialogRefresh(
    selector: MediaRouteSelector,
    routes: androidx.compose.runtime.MutableState<List<MediaRouter.RouteInfo>>,
    selected: androidx.compose.runtime.MutableState<String>,
) {
    // Keeps only routes that match the selector and are enabled, dropping the default and
    // Bluetooth routes, which leaves the cast devices to offer.
    routes.castDialogSetRoutes(this.routes.filter { r ->
        r.matchesSelector(selector) && r.isEnabled && !r.isDefaultOrBluetooth
    })
    // The selected id comes from the router's selected route. When that is the default route,
    // which the filter removes, the id names no route in the list.
    selected.castDialogSetSelected(selectedRoute.id)
}

/**
 * Track selection dialog listing the supported audio and subtitle tracks.
 * Picking a row selects that track and dismisses the dialog.
 */
@OptIn(UnstableApi::class)
@Composable
internal fun TracksSheet(player: ExoPlayer, onDismiss: () -> Unit) {
    val tracks = player.currentTracks
    // Unsupported groups are left out so the sheet never offers a track the player cannot play.
    val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
    val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth()
                .background(Color(0xFF121826), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The Audio heading and its rows appear only when a supported audio group exists; the
            // Subtitles section is always shown because it has an Off row.
            if (audioGroups.isNotEmpty()) {
                Text("Audio", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                audioGroups.forEach { g ->
                    for (i in 0 until g.length) {
                        val f = g.getTrackFormat(i)
                        // The name falls back from label to language to "Audio N". N is the index
                        // within the group plus one, so the numbers restart in each group.
                        TrackRow(
                            f.label ?: f.language ?: "Audio ${i + 1}",
                            g.isTrackSelected(i),
                            { player.tracksSheetSelectAudio(g, i); onDismiss() },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            Text("Subtitles", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The Off row shows as selected only when no track in any supported text group is
            // selected.
            val anySelected = textGroups.any { gg -> (0 until gg.length).any { gg.isTrackSelected(it) } }
            // Choosing Off passes a null group and index 0 to the text selector, then closes the
            // dialog like every other row.
            TrackRow("Off", !anySelected, { player.tracksSheetSelectText(null, 0); onDismiss() })
            textGroups.forEach { g ->
                for (i in 0 until g.length) {
                    val f = g.getTrackFormat(i)
                    // Subtitle rows follow the same label fallback as audio, ending in "Subtitle
                    // N", and picking one selects that group and index and closes the dialog.
                    TrackRow(
                        f.label ?: f.language ?: "Subtitle ${i + 1}",
                        g.isTrackSelected(i),
                        { player.tracksSheetSelectText(g, i); onDismiss() },
                    )
                }
            }
        }
    }
}
