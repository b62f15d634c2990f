/*
 * Asks the preferences to toggle one category's pinned state, by its categoryId, for one kind.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

internal suspend fun togglePinnedCategory(
    prefs: CategoryPrefs,
    kind: String,
    category: Category,
) {
    prefs.togglePinned(kind, category.categoryId)
}
