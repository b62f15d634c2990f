package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer

/** Ends [createPlayerEffect]: keeps the last position, detaches the listener, releases the players. */
internal class PlayerDispose(
    private val casting: CastPlayer?,
    private val exo: ExoPlayer,
    private val listener: PlayerListener,
    private val appliedTracks: MutableState<*>,
    private val playerPositionMs: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        @Suppress("UNCHECKED_CAST")
        (playerPositionMs as MutableState<Any?>).value = exo.currentPosition
        exo.removeListener(listener)
        casting?.release()
        exo.release()
    }
}
