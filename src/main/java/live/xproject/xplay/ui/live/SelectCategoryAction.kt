/*
 * Callback that tells the view model to select this category by its id.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.Category

class SelectCategoryAction(
    private val vm: LiveViewModel,
    private val cat: Category,
) : () -> Unit {
    override fun invoke() {
        vm.selectCategory(cat.categoryId)
    }
}
