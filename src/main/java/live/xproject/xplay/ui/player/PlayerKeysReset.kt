/*
 * On disposal, nulls the digit, channel, volume, seek and show-controls handlers in PlayerKeys and
 * clears its watching flag.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerKeysReset : DisposableEffectResult {
    override fun dispose() {
        PlayerKeys.onDigit = null
        PlayerKeys.onChannel = null
        PlayerKeys.onVolume = null
        PlayerKeys.onSeek = null
        PlayerKeys.onShowControls = null
        PlayerKeys.watching = false
    }
}
