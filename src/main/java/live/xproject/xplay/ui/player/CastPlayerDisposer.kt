/*
 * On disposal, clears the session listener before releasing the cast player; with a null player
 * nothing happens.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.cast.CastPlayer

internal class CastPlayerDisposer(private val castPlayer: CastPlayer?) : DisposableEffectResult {
    override fun dispose() { castPlayer?.setSessionAvailabilityListener(null); castPlayer?.release() }
}
