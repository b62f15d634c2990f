/*
 * Renders one multiview grid cell. It picks the stream at the given index and marks it focused
 * when its streamId matches the shared focusedId. It then hands MvTile three remembered action
 * objects built from that stream and the shared state.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository

/** Grid cell content for position [index]. */
internal class MultiviewItemContent(
    private val items: List<LiveStream>,
    private val repo: XtreamRepository,
    private val onOpenFullscreen: () -> Unit,
    private val focusedId: MutableIntState,
    private val tiles: SnapshotStateList<LiveStream>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        // Focus is compared by streamId. For example, a focusedId of 7 highlights only the tile
        // whose stream id is 7. Reading intValue here recomposes the cell whenever the focus
        // changes.
        val focused = focusedId.intValue == channel.streamId
        MvTile(
            channel = channel,
            focused = focused,
            onFocus = remember(channel) { FocusTileAction(channel, focusedId) },
            onFullscreen = remember(channel, repo, onOpenFullscreen) {
                // Rebuilt whenever channel, repo or onOpenFullscreen changes, so the action never
                // keeps an outdated repository or callback.
                OpenTileAction(channel, repo, tiles, onOpenFullscreen)
            },
            onRemove = remember(channel) { RemoveTileAction(channel, focusedId) },
        )
    }
}
