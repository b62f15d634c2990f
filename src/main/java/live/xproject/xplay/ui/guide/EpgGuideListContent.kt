/*
 * Packs the guide's shared inputs into a function object that takes a LazyListScope. Each call
 * forwards every captured value, followed by the scope, to buildGuideLazyList.
 */
package live.xproject.xplay.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import java.text.SimpleDateFormat
import live.xproject.xplay.data.repository.XtreamRepository

/* Fills the guide's lazy list through buildGuideLazyList. */
class EpgGuideListContent(
    private val state: androidx.compose.runtime.State<EpgGuideUiState>,
    private val model: EpgGuideViewModel,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val nowSec: Long,
    private val scrollState: ScrollState,
    private val format: SimpleDateFormat,
    private val repository: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
) : Function1<LazyListScope, Unit> {

    /**
     * Only the scope changes between calls. The window, clock and format are fixed when the object
     * is built, so new values need a new instance.
     */
    override fun invoke(scope: LazyListScope) {
        buildGuideLazyList(
            state, model, windowStart, windowEnd, nowSec, scrollState, format, repository, onOpenPlayer, scope,
        )
    }
}
