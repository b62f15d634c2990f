/*
 * Dispose handler that sets the shared Playback.lastChannel to null.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class VlcPlayerOnDisposeLastChannel() : DisposableEffectResult {
	override fun dispose() {
		Playback.lastChannel = null
	}
}
