/*
 * Passes a reset request for one kind to the category preferences.
 */
package live.xproject.xplay.ui.categories

import live.xproject.xplay.data.prefs.CategoryPrefs

internal suspend fun resetCategories(prefs: CategoryPrefs, kind: String) {
    prefs.reset(kind)
}
