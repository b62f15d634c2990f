package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Ties one ExoPlayer to a DisposableEffect; a released player cannot be reused.
 */
internal class PlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Release the player as soon as the tile leaves composition.
        player.release()
    }
}
