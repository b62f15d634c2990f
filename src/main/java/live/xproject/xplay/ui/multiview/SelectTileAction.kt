/*
 * Marks a tile as focused by storing its channel's streamId in the shared focus state.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.MutableIntState
import live.xproject.xplay.data.model.LiveStream

internal class SelectTileAction(
    private val ch: LiveStream,
    private val focusedId: MutableIntState,
) : () -> Unit {
    override fun invoke() { focusedId.intValue = ch.streamId }
}
