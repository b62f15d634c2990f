/*
 * Persists the PIN held in the entry state to the profile store.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.prefs.ProfileStore

/** Saves the entered master PIN. */
suspend fun setMasterPin(store: ProfileStore, pin: MutableState<String>) {
    store.setMasterPin(pin.value, true)
}
