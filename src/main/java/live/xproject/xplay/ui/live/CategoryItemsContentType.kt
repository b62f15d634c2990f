/*
 * Turns a per-category content-type function into an index lookup by applying it to items[index].
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.Category

class CategoryItemsContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
