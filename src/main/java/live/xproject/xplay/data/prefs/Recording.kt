package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.Serializable

internal val Context.recordingDataStore by preferencesDataStore("xplay_recordings")

/** A recording of a live channel; the file sits at [path]. */
@Serializable
data class Recording(
    val id: String,
    val title: String,
    val streamId: Int = 0,
    val path: String,
    val startedAtMs: Long,
    val sizeBytes: Long = 0L,
    val inProgress: Boolean = true,
)
