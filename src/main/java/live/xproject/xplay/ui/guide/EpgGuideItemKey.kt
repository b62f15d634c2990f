/*
 * Turns a per-stream key function into a lookup by index, using the stream at that position.
 */
package live.xproject.xplay.ui.guide

import live.xproject.xplay.data.model.LiveStream

class EpgGuideItemKey(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
