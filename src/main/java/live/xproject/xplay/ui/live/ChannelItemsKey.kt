/*
 * Turns a per-channel key function into an index lookup by applying it to items[index].
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream

class ChannelItemsKey(
    private val key: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
