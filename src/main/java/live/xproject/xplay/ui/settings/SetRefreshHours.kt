/*
 * Saves the hour count unchanged as the refresh-hours preference.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun setRefreshHours(prefs: AppPrefs, hours: Int) {
    prefs.setRefreshHours(hours)
}
