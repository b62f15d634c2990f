/*
 * Overwrites the stored master PIN with an empty string and false.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun clearMasterPin(store: ProfileStore) {
    store.setMasterPin("", false)
}
