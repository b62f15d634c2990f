package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

private val Context.appPrefsStore by preferencesDataStore("xplay_prefs")

/** App-wide settings: player, subtitles, theme accent, adult content and catalogue refresh. */
class AppPrefs(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val data get() = context.appPrefsStore.data

    private object Keys {
        val ENGINE = stringPreferencesKey("player_engine")
        val EXTERNAL = booleanPreferencesKey("external_player")
        val SUB_SCALE = floatPreferencesKey("sub_scale")
        val SUB_LANG = stringPreferencesKey("subtitle_lang")
        val ACCENT = stringPreferencesKey("theme_accent")
        val ADULT = booleanPreferencesKey("adult_allowed")
        val REFRESH_HOURS = intPreferencesKey("refresh_hours")
    }

    /** "exo" or "vlc"; null until the stored value has been read. */
    val playerEngine: StateFlow<String?> = data.map { it[Keys.ENGINE] ?: "exo" }.stateIn(scope, SharingStarted.Eagerly, null)
    /** Null until the stored value has been read. */
    val externalPlayer: StateFlow<Boolean?> = data.map { it[Keys.EXTERNAL] ?: false }.stateIn(scope, SharingStarted.Eagerly, null)
    val subScale: Flow<Float> = data.map { it[Keys.SUB_SCALE] ?: 1.0f }
    /** A language code, or "off". */
    val subtitleLang: Flow<String> = data.map { it[Keys.SUB_LANG] ?: "off" }
    val themeAccent: Flow<String?> = data.map { it[Keys.ACCENT] }
    val adultAllowed: Flow<Boolean> = data.map { it[Keys.ADULT] ?: false }
    /** Hours between background catalogue refreshes. */
    val refreshHours: Flow<Int> = data.map { it[Keys.REFRESH_HOURS] ?: 12 }

    suspend fun subtitleLangOnce(): String = subtitleLang.first()
    suspend fun themeAccentOnce(): String? = themeAccent.first()
    suspend fun adultAllowedOnce(): Boolean = adultAllowed.first()
    suspend fun refreshHoursOnce(): Int = refreshHours.first()

    private suspend fun <T> set(key: Preferences.Key<T>, value: T) { context.appPrefsStore.edit { it[key] = value } }
    suspend fun setPlayerEngine(engine: String) = set(Keys.ENGINE, engine)
    suspend fun setExternalPlayer(on: Boolean) = set(Keys.EXTERNAL, on)
    suspend fun setThemeAccent(hex: String) = set(Keys.ACCENT, hex)
    suspend fun setAdultAllowed(on: Boolean) = set(Keys.ADULT, on)
    suspend fun setRefreshHours(hours: Int) = set(Keys.REFRESH_HOURS, hours)
}
