/*
 * Turns a per-category key function into an index lookup that applies it to items[index].
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.Category

class CategoryItemsKey(
    private val key: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
