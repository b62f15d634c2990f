/*
 * Click handler that passes its fixed date string to the view model.
 */
package live.xproject.xplay.ui.sports

class SelectDateAction(private val vm: SportsViewModel, private val d: String) : () -> Unit {
    override fun invoke() { vm.selectDate(d) }
}
