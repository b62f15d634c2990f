/*
 * Holds the picker's channels, query and loading flag.
 */
package live.xproject.xplay.ui.multiview

import live.xproject.xplay.data.model.LiveStream

data class MvPickerState(
    val channels: List<LiveStream> = emptyList(),
    val query: String = "",
    val loading: Boolean = true,
) {
    /**
     * Recomputed on every read. The name match ignores case, and a blank query such as "  "
     * returns all channels.
     */
    val filtered: List<LiveStream> get() =
        if (query.isBlank()) channels else channels.filter { it.name.contains(query, true) }
}
