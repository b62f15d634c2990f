/*
 * Turns a per-channel content-type function into an index lookup that applies it to items[index].
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream

class ChannelItemsContentType(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
