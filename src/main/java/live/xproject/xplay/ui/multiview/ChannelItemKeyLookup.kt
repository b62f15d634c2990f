/*
 * Turns a per-channel key function into a lookup by index. The index must lie within items.
 */
package live.xproject.xplay.ui.multiview

import live.xproject.xplay.data.model.LiveStream

internal class ChannelItemKeyLookup(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
