/*
 * Immutable snapshot of categories, channels, loading and error flags, the search query and
 * now-playing entries, from which the visible channel list is derived.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream

data class LiveState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val channels: List<LiveStream> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val query: String = "",
    val isCatchup: Boolean = false,
    val epgNow: Map<Int, NowOn> = emptyMap(),
) {
    /**
     * Recomputed on each read: a blank query such as "  " returns channels unchanged, otherwise
     * names are matched as case-insensitive substrings, so "bbc" keeps "BBC One".
     */
    val filteredChannels: List<LiveStream>
        get() = if (query.isBlank()) channels
        else channels.filter { it.name.contains(query, ignoreCase = true) }
}
