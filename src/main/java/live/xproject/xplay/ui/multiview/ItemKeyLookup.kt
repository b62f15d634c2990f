/*
 * Turns a per-item key function into a lookup by item index.
 */
package live.xproject.xplay.ui.multiview

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
