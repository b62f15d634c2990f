/*
 * Renders one channel row of a lazy list. It reads the channel at the index and derives several
 * values: a favorite flag from the favorites list, catchup mode and the current EPG entry from
 * LiveState, and the time from nowSec. It then passes four callbacks to ChannelRow. Each callback
 * is remembered in its own replace group and rebuilt only when the inputs it captures change, so
 * an unchanged row keeps the same lambda instances. The catchup callback exists only for archived
 * channels outside catchup mode.
 */
package live.xproject.xplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.prefs.LibraryStore

class ChannelItemContent(
    private val items: List<LiveStream>,
    private val vm: LiveViewModel,
    private val library: LibraryStore,
    private val onOpenCatchup: (Int, String) -> Unit,
    private val state: State<LiveState>,
    private val onOpenPlayer: () -> Unit,
    private val favs: State<List<FavItem>>,
    private val nowSec: MutableState<Long>,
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
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip rule: with changed=128 and both scope and index unchanged, dirty=128|2|16=146, so
        // the row is skipped while the composer is skipping.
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
            val ch = items[index]
            composer.startReplaceGroup(-1239928205)
            // A channel is a favorite only if some entry has type "live" and the same streamId, so
            // an entry of another type with an equal id does not count.
            val isFav =
                favs.value.any {
                    it.type == "live" && it.id == ch.streamId
                }
            val catchup = state.value.isCatchup
            val on = state.value.epgNow[ch.streamId]
            // Reading nowSec here makes the row recompose each time the shared clock value
            // changes.
            val now = nowSec.value
            composer.startReplaceGroup(98561094)
            // Rebuilt when the view model is a different instance or the channel is not equal to
            // last time.
            val epgInvalid = composer.changedInstance(vm) or composer.changed(ch)
            var onRequestEpg = composer.rememberedValue()
            if (epgInvalid || onRequestEpg === Composer.Empty) {
                onRequestEpg = RequestEpgAction(vm, ch)
                composer.updateRememberedValue(onRequestEpg)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(98563671)
            val favInvalid = composer.changedInstance(library) or composer.changed(ch)
            var onToggleFav = composer.rememberedValue()
            if (favInvalid || onToggleFav === Composer.Empty) {
                onToggleFav = ToggleFavoriteAction(library, ch)
                composer.updateRememberedValue(onToggleFav)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(98572644)
            // The outer group keeps slot positions stable whichever branch runs; e.g. tvArchive=1
            // with isCatchup=false yields OpenCatchupAction, while tvArchive=0 or catchup mode
            // yields null.
            val onCatchup: (() -> Unit)? =
                if (ch.tvArchive == 1 && !state.value.isCatchup) {
                    composer.startReplaceGroup(98574991)
                    val catchupInvalid = composer.changed(onOpenCatchup) or composer.changed(ch)
                    var action = composer.rememberedValue()
                    if (catchupInvalid || action === Composer.Empty) {
                        action = OpenCatchupAction(onOpenCatchup, ch)
                        composer.updateRememberedValue(action)
                    }
                    composer.endReplaceGroup()
                    action as () -> Unit
                } else {
                    null
                }
            composer.endReplaceGroup()
            composer.startReplaceGroup(98578948)
            // composer.changed(state) compares the State holder, not its value, which is enough
            // because PlayChannelAction reads state.value only when clicked.
            val playInvalid = composer.changed(state) or composer.changed(onOpenCatchup) or
                composer.changed(ch) or composer.changedInstance(vm) or
                composer.changed(onOpenPlayer)
            var onPlay = composer.rememberedValue()
            if (playInvalid || onPlay === Composer.Empty) {
                onPlay = PlayChannelAction(onOpenCatchup, ch, vm, state, onOpenPlayer)
                composer.updateRememberedValue(onPlay)
            }
            composer.endReplaceGroup()
            // The casts hold because each slot above was filled with a callback object before this
            // point.
            ChannelRow(ch, isFav, catchup, on, now, onRequestEpg as () -> Unit, onToggleFav as () -> Unit,
                onCatchup, onPlay as () -> Unit, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
