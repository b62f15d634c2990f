/*
 * Removes a channel from the multiview tiles and moves focus away from it if it held focus.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.MutableIntState
import live.xproject.xplay.data.model.LiveStream

internal class RemoveTileAction(
    private val ch: LiveStream,
    private val focusedId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        MultiviewState.remove(ch)
        if (focusedId.intValue == ch.streamId)
            // Runs after the removal, so focus goes to the first remaining tile, or to -1 when
            // none are left.
            focusedId.intValue = MultiviewState.tiles.firstOrNull()?.streamId ?: -1
    }
}
