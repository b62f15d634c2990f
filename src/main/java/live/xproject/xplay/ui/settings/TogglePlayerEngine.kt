/*
 * Saves exo when the current engine is vlc; any other value, unknown included, saves vlc.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.runtime.State

import live.xproject.xplay.data.prefs.AppPrefs

internal suspend fun togglePlayerEngine(prefs: AppPrefs, playerEngine: State<String>) {
    val engine = if (playerEngine.value == "vlc") {
        "exo"
    } else {
        "vlc"
    }
    prefs.setPlayerEngine(engine)
}
