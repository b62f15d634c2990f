/*
 * Click handler that selects its league in the view model by id.
 */
package live.xproject.xplay.ui.sports

import live.xproject.xplay.data.model.SportsLeague

class SelectLeagueAction(private val vm: SportsViewModel, private val l: SportsLeague) : () -> Unit {
    override fun invoke() { vm.selectLeague(l.id) }
}
