/*
 * Draws one league chip by index. The chip is marked selected when the league's id equals the
 * state's selected league, and a click passes the league to SelectLeagueAction.
 */
package live.xproject.xplay.ui.sports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import live.xproject.xplay.data.model.SportsLeague

internal class LeagueItemContent(private val items: List<SportsLeague>, private val vm: SportsViewModel, private val state: State<SportsState>) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val l = items[i]
        LeagueChip(l.name, l.badge, state.value.selectedLeague == l.id, SelectLeagueAction(vm, l))
    }
}
