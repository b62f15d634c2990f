/*
 * Renders one row of the guide's lazy list for the channel at the given index. On composition it
 * launches a coroutine that calls vm.ensureEpg for that stream. It then reads whatever programmes
 * the UI state's epg map holds for the stream and passes them to GuideRow, together with the
 * shared time window, clock, horizontal scroll and formatter. Opening the row plays the stream
 * through epgGuideScreenPlay.
 */
package live.xproject.xplay.ui.guide

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import java.text.SimpleDateFormat
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository

class EpgGuideItemContent(
    private val items: List<LiveStream>,
    private val vm: EpgGuideViewModel,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val nowSec: Long,
    private val hScroll: ScrollState,
    private val timeFmt: SimpleDateFormat,
    private val repo: XtreamRepository,
    private val onOpenPlayer: () -> Unit,
    private val state: State<EpgGuideUiState>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val stream = items[index]
        val selectedCategory = state.value.selectedCategory
        // Keying on selectedCategory reruns ensureEpg when the category changes, even for the same
        // stream.
        LaunchedEffect(stream.streamId, selectedCategory) {
            vm.ensureEpg(stream.streamId)
        }
        // This is null when the map has no entry for this stream id, and the null goes to GuideRow
        // unchanged.
        val progs = state.value.epg[stream.streamId]
        GuideRow(
            channel = stream,
            programs = progs,
            startSec = windowStart,
            endSec = windowEnd,
            now = nowSec,
            hScroll = hScroll,
            fmt = timeFmt,
            onOpen = { epgGuideScreenPlay(repo, onOpenPlayer, stream) },
        )
    }
}
