package live.xproject.xplay.ui.settings

import live.xproject.xplay.data.prefs.AppPrefs

/** Allows adult content in the preferences. */
suspend fun setAdultAllowed(prefs: AppPrefs) {
    prefs.setAdultAllowed(true)
}
