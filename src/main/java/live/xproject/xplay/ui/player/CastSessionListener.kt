/*
 * Moves playback between the local ExoPlayer and the CastPlayer, sharing the current item and a
 * casting flag held in Compose state; the flag turns true only after the cast player has been
 * loaded, prepared and told to play.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.exoplayer.ExoPlayer

// Cast: local → Chromecast handoff (resume position), and back on disconnect.
internal class CastSessionListener(
    private val player: ExoPlayer,
    private val castPlayer: CastPlayer,
    private val itemState: MutableState<PlayItem>,
    private val castingState: MutableState<Boolean>,
) : SessionAvailabilityListener {
    override fun onCastSessionAvailable() {
        val pos = player.currentPosition
        player.pause()
        castPlayer.setMediaItem(buildMediaItem(itemState.value))
        castPlayer.prepare()
        // Live items and a zero position skip the seek, so a live stream starts at its default
        // point.
        if (!itemState.value.isLive && pos > 0) castPlayer.seekTo(pos)
        castPlayer.playWhenReady = true
        castingState.value = true
    }

    override fun onCastSessionUnavailable() {
        val pos = castPlayer.currentPosition
        castingState.value = false
        if (!itemState.value.isLive && pos > 0) player.seekTo(pos)
        player.play()
    }
}
