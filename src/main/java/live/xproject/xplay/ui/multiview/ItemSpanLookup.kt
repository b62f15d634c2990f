/*
 * Lets a grid ask for a span by index: the item at that index is fetched and passed on together
 * with the span scope.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** LazyGrid span lookup by item position. */
internal class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, itemIndex: Int): GridItemSpan =
        span(scope, items[itemIndex])
}
