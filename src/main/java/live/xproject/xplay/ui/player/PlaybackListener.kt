/*
 * Turns ExoPlayer events into Compose state: playing and buffering flags, an up-next item when a
 * stream ends, a refresh rate matched to the video frame rate, and a staged error response. Errors
 * are retried in place, then passed to onRetryVlc, and shown as a failure message only once
 * Playback.forceVlc is set.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import live.xproject.xplay.R

internal class PlaybackListener(
    private val retries: IntArray,
    private val isPlayingState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
    private val itemState: MutableState<PlayItem>,
    private val upNextState: MutableState<PlayItem?>,
    private val player: ExoPlayer,
    private val activity: Activity?,
    private val onRetryVlc: () -> Unit,
    private val context: Context,
    private val failureState: MutableState<String?>,
) : Player.Listener {
    /**
     * retries is a one-element array shared with the caller; a successful start resets it so later
     * errors get fresh retries.
     */
    override fun onIsPlayingChanged(playing: Boolean) { isPlayingState.value = playing; if (playing) retries[0] = 0 }
    override fun onPlaybackStateChanged(state: Int) { bufferingState.value = state == Player.STATE_BUFFERING; if (state == Player.STATE_ENDED) nextEpisode(itemState)?.let { upNextState.value = it } }
    override fun onTracksChanged(tracks: Tracks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val rate = player.videoFormat?.frameRate ?: 0f
            if (rate > 0f) runCatching { activity?.window?.let { window -> window.attributes = window.attributes.also { it.preferredRefreshRate = rate } } }
        }
    }
    override fun onPlayerError(e: PlaybackException) {
        // Counts 0 to 3 each restart from the default position, so errors one to four are retried
        // and the fifth falls through.
        if (retries[0] < 4) { retries[0]++; player.seekToDefaultPosition(); player.prepare(); player.play() }
        else if (!Playback.forceVlc) onRetryVlc()
        else {
            // Connection failure, timeout and no-permission codes count as network errors; the
            // flag is kept in Playback and picks the message.
            val network = e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                    e.errorCode == PlaybackException.ERROR_CODE_IO_NO_PERMISSION
            Playback.lastErrorWasNetwork = network
            failureState.value = if (network) context.getString(R.string.play_failed_network) else context.getString(R.string.play_failed_stream)
        }
    }
}
