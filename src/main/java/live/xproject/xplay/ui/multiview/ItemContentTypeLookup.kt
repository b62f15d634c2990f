/*
 * Adapts a per-item content-type function into a lookup by item index.
 */
package live.xproject.xplay.ui.multiview

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
