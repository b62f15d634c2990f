package live.xproject.xplay.ui.categories

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs

/**
 * Adds one CategoryRow per category, showing its hidden state and pin position.
 */
internal fun LazyListScope.categoryItems(
    items: List<Category>,
    scope: CoroutineScope,
    prefs: CategoryPrefs,
    kind: String,
    hiddenState: State<Set<String>>,
    pinnedState: State<List<String>>,
) {
    // indexOf gives -1 for categories that aren't pinned. Each toggle or move is launched in
    // scope, so taps return at once, and a write still pending is dropped if that scope is
    // cancelled. Keying by categoryId keeps each row's identity when pinning or moving reorders
    // the list.
    @Suppress("UNCHECKED_CAST")
    items(items.size, ItemKey({ (it as Category).categoryId }, items) as (Int) -> Any, ItemContentType(ItemNoContentType, items)) { index ->
        val category = items[index]
        CategoryRow(
            category.categoryName,
            category.categoryId in hiddenState.value,
            pinnedState.value.indexOf(category.categoryId),
            pinnedState.value.size,
            ToggleHiddenClick(scope, prefs, kind, category),
            TogglePinnedClick(scope, prefs, kind, category),
            MovePinnedClick(scope, prefs, kind, category),
        )
    }
}
