/*
 * Asks the preferences to move a category, identified by its categoryId, to a new pinned position
 * for one kind.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

internal suspend fun movePinnedCategory(
    prefs: CategoryPrefs,
    kind: String,
    category: Category,
    index: Int,
) {
    prefs.movePinned(kind, category.categoryId, index)
}
