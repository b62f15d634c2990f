/*
 * Keeps a capped, newest-first list of live channels as one JSON string in its own DataStore. The
 * list is readable as a Flow or as a one-shot value, and record rewrites it in a single edit.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.recentStore by preferencesDataStore("xplay_recent")

@Serializable
data class RecentChannel(val streamId: Int, val name: String, val num: Int, val logo: String? = null, val archive: Boolean = false)

/** The live channels played last, newest first. */
class RecentChannels(private val context: Context) {
    private val key = stringPreferencesKey("channels")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(RecentChannel.serializer())

    private fun decode(raw: String?): List<RecentChannel> =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    val channels: Flow<List<RecentChannel>> = context.recentStore.data.map { decode(it[key]) }

    // Takes the current stored value once, without keeping a subscription open.
    suspend fun channelsOnce(): List<RecentChannel> = channels.first()

    /** Moves the channel to the front, keeping at most [MAX] entries. */
    suspend fun record(channel: RecentChannel) {
        // The channel goes first, and its streamId is filtered out of the old list, so a repeat
        // moves to the front instead of being duplicated. With 20 stored, a new channel makes 21
        // and take drops the oldest.
        context.recentStore.edit { p ->
            val list = listOf(channel) + decode(p[key]).filterNot { it.streamId == channel.streamId }
            p[key] = json.encodeToString(serializer, list.take(MAX))
        }
    }

    private companion object { const val MAX = 20 }
}
