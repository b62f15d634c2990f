package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.categoryStore by preferencesDataStore("xplay_categories")

/**
 * Per kind ("live", "vod", "series"): the hidden category ids and the pinned ids in their order.
 */
class CategoryPrefs(private val context: Context) {
    private fun hiddenKey(kind: String) = stringSetPreferencesKey("hidden_$kind")
    // Pinned ids are kept in order, joined by newlines.
    private fun pinnedKey(kind: String) = stringPreferencesKey("pinned_$kind")

    private fun split(raw: String?) = raw?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    fun hidden(kind: String): Flow<Set<String>> = context.categoryStore.data.map { it[hiddenKey(kind)].orEmpty() }
    fun pinned(kind: String): Flow<List<String>> = context.categoryStore.data.map { split(it[pinnedKey(kind)]) }
    suspend fun hiddenOnce(kind: String): Set<String> = hidden(kind).first()
    suspend fun pinnedOnce(kind: String): List<String> = pinned(kind).first()

    suspend fun setHidden(kind: String, id: String, hidden: Boolean) {
        context.categoryStore.edit { p ->
            val set = p[hiddenKey(kind)].orEmpty()
            p[hiddenKey(kind)] = if (hidden) set + id else set - id
        }
    }

    /** A newly pinned id goes to the end of the pinned order. */
    suspend fun setPinned(kind: String, id: String, pinned: Boolean) {
        context.categoryStore.edit { p ->
            val list = split(p[pinnedKey(kind)]) - id
            p[pinnedKey(kind)] = (if (pinned) list + id else list).joinToString("\n")
        }
    }

    suspend fun toggleHidden(kind: String, id: String) = setHidden(kind, id, id !in hiddenOnce(kind))
    suspend fun togglePinned(kind: String, id: String) = setPinned(kind, id, id !in pinnedOnce(kind))

    /** Moves a pinned id by [delta] places (negative is up), kept within the list. */
    suspend fun movePinned(kind: String, id: String, delta: Int) {
        context.categoryStore.edit { p ->
            val list = split(p[pinnedKey(kind)]).toMutableList()
            val from = list.indexOf(id)
            if (from < 0) return@edit
            list.removeAt(from)
            list.add((from + delta).coerceIn(0, list.size), id)
            p[pinnedKey(kind)] = list.joinToString("\n")
        }
    }

    /** Unhides every category of the kind. */
    suspend fun clear(kind: String) { context.categoryStore.edit { it.remove(hiddenKey(kind)) } }

    /** Drops the hidden and pinned entries of the kind. */
    suspend fun reset(kind: String) {
        context.categoryStore.edit { it.remove(hiddenKey(kind)); it.remove(pinnedKey(kind)) }
    }
}
