/*
 * Persists the signed-in portal, credentials and timezone as four string keys in a dedicated
 * DataStore. save writes them together, current reads them back as one Session, and clear wipes
 * the store.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.sessionStore by preferencesDataStore("xplay_session")

/** The signed-in line, kept so the next start can restore it. */
class SessionStore(private val context: Context) {
    data class Session(val portal: String, val username: String, val password: String, val timezone: String)

    private object Keys {
        val PORTAL = stringPreferencesKey("portal")
        val USER = stringPreferencesKey("username")
        val PASS = stringPreferencesKey("password")
        val TZ = stringPreferencesKey("timezone")
    }

    suspend fun save(portal: String, username: String, password: String, timezone: String) {
        context.sessionStore.edit {
            // All four keys are written in one edit, so a reader never sees a mix of two sessions.
            it[Keys.PORTAL] = portal; it[Keys.USER] = username; it[Keys.PASS] = password; it[Keys.TZ] = timezone
        }
    }

    /** The saved session, or null when none is complete. */
    suspend fun current(): Session? {
        val p = context.sessionStore.data.first()
        val portal = p[Keys.PORTAL].orEmpty(); val user = p[Keys.USER].orEmpty()
        // Only portal and username decide whether a session is complete. A blank password or
        // timezone still yields a Session with empty strings.
        if (portal.isBlank() || user.isBlank()) return null
        return Session(portal, user, p[Keys.PASS].orEmpty(), p[Keys.TZ].orEmpty())
    }

    // Removes every key in this DataStore.
    suspend fun clear() { context.sessionStore.edit { it.clear() } }
}
