/*
 * Dispose handler that sets the shared PlayerKeys callbacks to null and sets the watching flag to
 * false.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class VlcPlayerOnDisposeKeys() : DisposableEffectResult {
	override fun dispose() {
		PlayerKeys.onChannel = null; PlayerKeys.onVolume = null; PlayerKeys.onSeek = null
		PlayerKeys.onShowControls = null; PlayerKeys.watching = false
	}
}
