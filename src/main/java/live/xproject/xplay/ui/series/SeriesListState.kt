/*
 * Holds the series list screen's categories, selected category, loaded items, loading and error
 * flags, plus a sort key that sets the display order.
 */
package live.xproject.xplay.ui.series

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.SeriesStream

data class SeriesListState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val items: List<SeriesStream> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val sort: String = "default",      // default | az | recent | rating
) {
    /**
     * Recomputed on every read; "recent" puts the highest seriesId first, and any unrecognised
     * key, including "default", keeps the loaded order.
     */
    val sorted: List<SeriesStream> get() =
        when (sort) {
            "az"     -> items.sortedBy { it.name.lowercase() }
            "recent" -> items.sortedByDescending { it.seriesId }
            "rating" -> items.sortedByDescending { it.rating5 }
            else     -> items
        }
}
