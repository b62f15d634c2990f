/*
 * Ends local playback when the owning effect is disposed: VOD and series items first save a resume
 * point to the library, then the listener is removed and the ExoPlayer released.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem

internal class PlaybackDisposer(
    private val castPlayer: CastPlayer?,
    private val player: ExoPlayer,
    private val listener: PlaybackListener,
    private val itemState: MutableState<PlayItem>,
    private val castingState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        val current = itemState.value
        val kind = current.contentType
        if (kind == "vod" || kind == "series") {
            // While casting, position and duration are read from the cast player, since the paused
            // local player holds a stale position.
            val src: Player = if (castPlayer != null && castingState.value) castPlayer else player
            // An unknown duration (C.TIME_UNSET) is stored as 0, and the current wall-clock time
            // stamps the entry.
            ServiceLocator.library.saveProgress(
                ContinueItem(
                    kind, current.contentId, current.title, current.poster, current.ext,
                    current.episodeId, current.subtitle, src.currentPosition,
                    if (src.duration == C.TIME_UNSET) 0L else src.duration, System.currentTimeMillis(),
                ),
            )
        }
        player.removeListener(listener)
        player.release()
    }
}
