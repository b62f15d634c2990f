/*
 * Click handler that toggles one event's expansion in the view model by id.
 */
package live.xproject.xplay.ui.sports

import live.xproject.xplay.data.model.SportsEvent

class ToggleExpandAction(private val vm: SportsViewModel, private val e: SportsEvent) : () -> Unit {
    override fun invoke() { vm.toggleExpand(e.id) }
}
