/*
 * Turns on the adult-content preference by writing true through AppPrefs.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun allowAdultContent(prefs: AppPrefs) {
    prefs.setAdultAllowed(true)
}
