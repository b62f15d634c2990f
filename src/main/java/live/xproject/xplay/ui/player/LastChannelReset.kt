/*
 * Clears the remembered last channel in Playback when the owning effect is disposed.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class LastChannelReset : DisposableEffectResult { override fun dispose() { Playback.lastChannel = null } }
