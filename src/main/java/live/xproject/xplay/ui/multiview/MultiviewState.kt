/*
 * Keeps up to four selected streams in a snapshot list that composables observe, shared across the
 * whole process.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import live.xproject.xplay.data.model.LiveStream

/** Process-wide multiview selection. */
object MultiviewState {
    const val MAX = 4
    val tiles: SnapshotStateList<LiveStream> = mutableStateListOf()

    fun add(channel: LiveStream): Boolean {
        // Rejects a fifth stream, or any streamId already present, by returning false.
        if (tiles.size >= MAX || tiles.any { it.streamId == channel.streamId }) return false
        tiles += channel
        return true
    }

    fun remove(channel: LiveStream) {
        tiles.removeAll { it.streamId == channel.streamId }
    }
}
