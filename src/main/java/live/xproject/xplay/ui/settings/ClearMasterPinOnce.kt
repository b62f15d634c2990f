/*
 * Writes an empty master PIN and a false flag to ProfileStore.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun clearMasterPinOnce(store: ProfileStore) {
    store.setMasterPin("", false)
}
