/*
 * Adapts a per-stream content-type function to a lookup by index over the given stream list.
 */
package live.xproject.xplay.ui.guide

import live.xproject.xplay.data.model.LiveStream

class EpgGuideItemContentType(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
