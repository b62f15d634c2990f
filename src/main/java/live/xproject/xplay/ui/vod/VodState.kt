package live.xproject.xplay.ui.vod

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.VodStream

/**
 * The Movies tab's state. Starts with loading true, so a fresh state reads as loading until the
 * first list arrives.
 */
data class VodState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val items: List<VodStream> = emptyList(),
    val query: String = "",
    val sort: String = "default",      // default | az | recent | rating
    val loading: Boolean = true,
    val error: String? = null,
    val recent: List<VodStream> = emptyList(),
) {
    /** The items whose name holds the query (any case), in the chosen order; ties keep their order. */
    val visible: List<VodStream> get() {
        val hits = if (query.isBlank()) items else items.filter { it.name.contains(query.trim(), ignoreCase = true) }
        return when (sort) {
            "az"     -> hits.sortedBy { it.name.lowercase() }
            "recent" -> hits.sortedByDescending { it.added?.toLongOrNull() ?: it.streamId.toLong() }
            "rating" -> hits.sortedByDescending { it.rating5 }
            else     -> hits
        }
    }
}
