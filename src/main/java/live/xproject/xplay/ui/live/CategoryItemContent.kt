/*
 * Renders one category entry of a lazy list. It looks up the category at the given index and marks
 * it active when its id equals selectedCategory in the observed LiveState. It then draws
 * CategoryRailItem with a click handler that calls SelectCategoryAction on the view model.
 */
package live.xproject.xplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import live.xproject.xplay.data.model.Category

class CategoryItemContent(
    private val items: List<Category>,
    private val vm: LiveViewModel,
    private val state: State<LiveState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark which item arguments changed since the last composition
        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when scope got 2 and index got 16 (both unchanged), the caller set 128 and
        // left 1 clear; e.g. changed=128 with both unchanged gives dirty=146, which matches.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val cat = items[index]
            composer.startReplaceGroup(-1243172758)
            // Reading state.value during composition makes this item recompose when the selected
            // category changes.
            val active = cat.categoryId == state.value.selectedCategory
            composer.startReplaceGroup(98446969)
            val invalid = composer.changedInstance(vm) or composer.changed(cat)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on first composition; otherwise
            // the handler is rebuilt only if the view model instance or the category changed.
            if (invalid || onClick === Composer.Empty) {
                onClick = SelectCategoryAction(vm, cat)
                composer.updateRememberedValue(onClick)
            }
            // Every startReplaceGroup must be closed in reverse order before leaving, or the slot
            // table gets out of step.
            composer.endReplaceGroup()
            CategoryRailItem(cat, active, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
