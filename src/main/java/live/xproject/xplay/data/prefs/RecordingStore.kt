/*
 * Keeps recording metadata as one JSON list under a single DataStore string key, while the media
 * files live under recordingsDir. Each write decodes the stored list inside a DataStore edit,
 * changes it and re-encodes the whole list. The recordings flow re-sorts newest first on every
 * emission. finish marks an entry complete with its final size, and remove deletes the file before
 * dropping the entry.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persisted recording library. Each [Recording] points at a file in
 * [recordingsDir]; only the *metadata* lives here.
 */
class RecordingStore(private val context: Context) {

    /**
     * Unknown fields are skipped, so stored entries with extra fields still decode instead of
     * falling back to an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sorting happens on read, so stored order does not matter: entries started at 100 and 300
     * emit as 300, then 100.
     */
    val recordings: Flow<List<Recording>> = context.recordingDataStore.data.map { p ->
        decode(p[Keys.LIST]).sortedByDescending { it.startedAtMs }
    }

    /** Decodes the stored list; missing, blank or unreadable data yields an empty list. */
    private fun decode(raw: String?): List<Recording> =
        if (raw.isNullOrBlank()) emptyList()
        else runCatching { json.decodeFromString(ListSerializer(Recording.serializer()), raw) }
            .getOrDefault(emptyList())

    /** One-shot snapshot of [recordings]. */
    suspend fun current(): List<Recording> = recordings.first()

    fun recordingsDir(): File {
        val root = File(context.getExternalFilesDir(null), "recordings")
        if (!root.exists()) root.mkdirs()
        return root
    }

    suspend fun add(rec: Recording) {
        context.recordingDataStore.edit { p ->
            val list = decode(p[Keys.LIST]).toMutableList()
            // The newest entry is stored first, though readers re-sort by startedAtMs anyway.
            list.add(0, rec)
            p[Keys.LIST] = json.encodeToString(ListSerializer(Recording.serializer()), list)
        }
    }

    suspend fun update(id: String, transform: (Recording) -> Recording) {
        context.recordingDataStore.edit { p ->
            val updated = decode(p[Keys.LIST]).map { if (it.id == id) transform(it) else it }
            p[Keys.LIST] = json.encodeToString(ListSerializer(Recording.serializer()), updated)
        }
    }

    suspend fun finish(id: String, sizeBytes: Long) {
        update(id) { it.copy(sizeBytes = sizeBytes, inProgress = false) }
    }

    suspend fun remove(id: String) {
        // The snapshot only supplies the file path; the edit below decodes the stored list again.
        val list = current()
        // Delete the recording's file before dropping its entry.
        list.firstOrNull { it.id == id }?.let { rec ->
            runCatching { File(rec.path).delete() }
        }
        context.recordingDataStore.edit { p ->
            val remaining = decode(p[Keys.LIST]).filterNot { it.id == id }
            p[Keys.LIST] = json.encodeToString(ListSerializer(Recording.serializer()), remaining)
        }
    }

    private object Keys {
        val LIST = stringPreferencesKey("recordings")
    }
}
