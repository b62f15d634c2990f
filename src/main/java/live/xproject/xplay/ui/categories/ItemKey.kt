/*
 * Turns a list index into its item's key through key.
 */
package live.xproject.xplay.ui.categories

internal class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
