/*
 * Wraps the pinned-move action as a click handler that takes the target index and binds the scope,
 * preferences, kind and category. Each call launches a coroutine in the given scope, so it returns
 * before the preferences change.
 */
package live.xproject.xplay.ui.categories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

internal class MovePinnedClick(
    private val scope: CoroutineScope,
    private val prefs: CategoryPrefs,
    private val kind: String,
    private val category: Category,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        scope.launch { movePinnedCategory(prefs, kind, category, index) }
    }
}
