/*
 * Adapts a per-channel content-type function into a lookup by index, reading the channel at that
 * position.
 */
package live.xproject.xplay.ui.multiview

import live.xproject.xplay.data.model.LiveStream

internal class ChannelItemContentTypeLookup(
    private val contentType: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
