package live.xproject.xplay.core

import android.content.Context

/**
 * Wraps the activity's base context in the app's language. The app has no language setting of its
 * own, so it follows the system's: the context is used as it is.
 */
object LocaleManager {
    fun wrap(base: Context): Context = base
}
