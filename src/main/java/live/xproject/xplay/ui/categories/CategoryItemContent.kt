package live.xproject.xplay.ui.categories

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

/**
 * Adds one CategoryRow per category, showing its hidden state and pin position.
 */
private fun LazyListScope.categoryItems(
    items: List<Category>,
    scope: CoroutineScope,
    prefs: CategoryPrefs,
    kind: String,
    hiddenDelegate: State<Set<String>>,
    pinnedDelegate: State<List<String>>,
) {
    // indexOf gives -1 for categories that aren't pinned. Each toggle or rename is launched in
    // scope, so taps return at once, and a write still pending is dropped if that scope is
    // cancelled.
    items(items) { category ->
        CategoryRow(
            category.categoryName,
            category.categoryId in hiddenDelegate.value,
            pinnedDelegate.value.indexOf(category.categoryId),
            pinnedDelegate.value.size,
            { scope.launch { prefs.toggleHidden(kind, category.categoryId) } },
            { scope.launch { prefs.togglePinned(kind, category.categoryId) } },
            { newName -> scope.launch { prefs.rename(kind, category.categoryId, newName) } },
        )
    }
}
