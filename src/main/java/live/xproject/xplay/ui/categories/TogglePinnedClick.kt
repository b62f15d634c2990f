/*
 * A no-argument click handler that launches a coroutine in the given scope to toggle the bound
 * category's pinned state. It returns at once, without waiting for the preferences to change.
 */
package live.xproject.xplay.ui.categories

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

internal class TogglePinnedClick(
    private val scope: CoroutineScope,
    private val prefs: CategoryPrefs,
    private val kind: String,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        scope.launch { togglePinnedCategory(prefs, kind, category) }
    }
}
