/*
 * Draws the first chip of the league row, which clears the league filter by passing null to the
 * view model; it shows as selected whenever the state has no selected league.
 */
package live.xproject.xplay.ui.sports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import live.xproject.xplay.R

class AllLeaguesChip(private val vm: SportsViewModel, private val state: State<SportsState>) {
    @Composable
    fun LazyItemScope.Content() {
        LeagueChip(
            stringResource(R.string.sports_all_leagues), "",
            selected = state.value.selectedLeague == null,
            onClick = { vm.selectLeague(null) },
        )
    }
}
