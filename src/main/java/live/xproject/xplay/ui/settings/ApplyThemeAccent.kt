/*
 * Saves the given hex string as the theme accent preference.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun applyThemeAccent(prefs: AppPrefs, hex: String) {
    prefs.setThemeAccent(hex)
}
