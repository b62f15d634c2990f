/*
 * Renders one row of a lazy sports-event list. For each index it looks up the event in items,
 * works out its start-time text and expansion flag, and reads the channel data from the shared
 * SportsState. It then passes these, with two cached callbacks, to FixtureRow. The change bits for
 * scope and index decide whether the body runs or the composer skips to the end of the group. Each
 * callback is stored in the composer's remembered slots and rebuilt only when its inputs change.
 */
package live.xproject.xplay.ui.sports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.text.SimpleDateFormat
import java.util.Date
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SportsEvent

class SportsEventItemContent(
    private val items: List<SportsEvent>,
    private val timeFormat: SimpleDateFormat,
    private val viewModel: SportsViewModel,
    private val onOpenPlayer: () -> Unit,
    private val state: State<SportsState>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // dirty starts from the caller's bits, and the checks below add a bit only where the
        // caller left that pair clear.
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark whether the item scope and index changed since the last composition
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition only when nothing changed and the composer allows skipping
        if ((dirty and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index must fall within items, because List.get throws otherwise.
            val event = items.get(index)
            composer.startReplaceGroup(1692276226)
            // Reading state.value during composition ties this row to later state changes.
            val isExpanded = state.value.expandedId == event.id
            val time =
                if (event.start > 0) timeFormat.format(Date(event.start * 1000)) else ""

            composer.startReplaceGroup(1578616929)
            // The stored ExpandEventAction is built from viewModel and event, so a new instance of
            // either must replace it.
            val toggleInvalid = composer.changedInstance(viewModel) or composer.changedInstance(event)
            var toggleAction = composer.rememberedValue()
            if (toggleInvalid || toggleAction === Composer.Empty) {
                toggleAction = ExpandEventAction(viewModel, event)
                composer.updateRememberedValue(toggleAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggle = toggleAction as Function0<Unit>
            composer.endReplaceGroup()

            // Only the expanded event receives the shared channel list and loading flag; every
            // other row gets an empty list and false.
            val channels = if (state.value.expandedId == event.id) state.value.expandedChannels else emptyList()
            val channelsLoading =
                state.value.expandedId == event.id && state.value.channelsLoading

            composer.startReplaceGroup(1578626489)
            // Only onOpenPlayer feeds OpenPlayerAction, so it alone decides whether the cached
            // callback is rebuilt.
            val openPlayerInvalid = composer.changed(onOpenPlayer)
            var openChannelAction = composer.rememberedValue()
            if (openPlayerInvalid || openChannelAction === Composer.Empty) {
                openChannelAction = OpenPlayerAction(onOpenPlayer)
                composer.updateRememberedValue(openChannelAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpenChannel = openChannelAction as Function1<LiveStream, Unit>
            composer.endReplaceGroup()
            FixtureRow(
                event = event,
                isExpanded = isExpanded,
                time = time,
                onToggle = onToggle,
                channels = channels,
                channelsLoading = channelsLoading,
                onOpenPlayer = onOpenChannel,
                composer = composer,
                changed = 0,
                changed1 = 0
            )
            // Closes the group opened before the event lookup, after both inner groups have
            // closed, so the slot positions stay aligned.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
