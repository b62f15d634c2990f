/*
 * Flips the stored external-player setting, writing the opposite of the currently observed state
 * value.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.runtime.State
import live.xproject.xplay.data.prefs.AppPrefs

/** Toggles the external-player preference. */
suspend fun toggleExternalPlayer(prefs: AppPrefs, externalPlayer: State<Boolean>) {
    prefs.setExternalPlayer(!externalPlayer.value)
}
