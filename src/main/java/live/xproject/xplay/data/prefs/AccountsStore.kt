/*
 * Persists saved accounts as one JSON array string in a preferences DataStore. Reads decode that
 * string through the accounts flow; upsert and remove take its current snapshot, filter it by key
 * and save the whole list back.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.accountsStore by preferencesDataStore("xplay_accounts")

class AccountsStore(private val context: Context) {
    private val KEY = stringPreferencesKey("accounts")
    // Extra fields in stored JSON are ignored rather than failing the decode.
    private val json = Json { ignoreUnknownKeys = true }

    // Missing or unreadable stored data yields an empty list.
    val accounts: Flow<List<SavedAccount>> = context.accountsStore.data.map { prefs ->
        runCatching { json.decodeFromString<List<SavedAccount>>(prefs[KEY] ?: "[]") }
            .getOrDefault(emptyList())
    }

    suspend fun list(): List<SavedAccount> = accounts.first()

    suspend fun upsert(acc: SavedAccount) {
        // Any entry with the same key is dropped and acc is appended, so an updated account moves
        // to the end.
        save(list().filterNot { it.key == acc.key } + acc)
    }

    suspend fun remove(key: String) {
        save(list().filterNot { it.key == key })
    }

    private suspend fun save(list: List<SavedAccount>) {
        context.accountsStore.edit { it[KEY] = json.encodeToString(list) }
    }
}
