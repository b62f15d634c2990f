/*
 * Stores programme reminders as one JSON list in a dedicated DataStore. add and remove rewrite the
 * list in single edits matched by reminder id, and readers get the list sorted by time.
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

private val Context.reminderStore by preferencesDataStore("xplay_reminders")

/** A programme the user asked to be reminded of at [atMillis]. */
@Serializable
data class ScheduledReminder(
    val id: Int,
    val channel: String,
    val programme: String,
    val atMillis: Long,
    val streamId: Int = 0,
    val icon: String? = null,
)

/** The stored reminders, soonest first. */
class ReminderStore(private val context: Context) {
    private val key = stringPreferencesKey("reminders")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(ScheduledReminder.serializer())

    private fun decode(raw: String?): List<ScheduledReminder> =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    // Sorting happens only on read. The stored list stays in insertion order because add appends.
    val reminders: Flow<List<ScheduledReminder>> = context.reminderStore.data.map { p -> decode(p[key]).sortedBy { it.atMillis } }

    suspend fun remindersOnce(): List<ScheduledReminder> = reminders.first()

    /** Adds the reminder, replacing one with the same id. */
    suspend fun add(reminder: ScheduledReminder) {
        // Any entry with the same id is dropped before appending, which makes add an upsert. An
        // edited reminder moves to the end of the stored list, and the sorted Flow hides that.
        context.reminderStore.edit { p ->
            p[key] = json.encodeToString(serializer, decode(p[key]).filterNot { it.id == reminder.id } + reminder)
        }
    }

    // The parameters come in a different order from the ScheduledReminder constructor and are
    // passed by position. Keep this mapping in step when either signature changes.
    suspend fun addReminder(id: Int, streamId: Int, channel: String, icon: String?, programme: String, atMillis: Long) =
        add(ScheduledReminder(id, channel, programme, atMillis, streamId, icon))

    suspend fun remove(id: Int) {
        // Removing an id that is not stored writes the same list back unchanged.
        context.reminderStore.edit { p -> p[key] = json.encodeToString(serializer, decode(p[key]).filterNot { it.id == id }) }
    }
}
