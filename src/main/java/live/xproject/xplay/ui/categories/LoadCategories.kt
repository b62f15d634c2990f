/*
 * Fetches the categories for one content kind from the repository, or returns an empty list if
 * anything is thrown.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.repository.XtreamRepository

internal suspend fun loadCategories(kind: String, repository: XtreamRepository): List<Category> =
    try {
        // Any kind other than "vod" or "series", including an unknown one, loads live categories.
        when (kind) {
            "vod" -> repository.vodCategories()
            "series" -> repository.seriesCategories()
            else -> repository.liveCategories()
        }
    } catch (e: Throwable) {
        emptyList()
    }
