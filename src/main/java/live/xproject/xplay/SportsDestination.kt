/*
 * Presents the sports screen as a navigation destination, wiring back to a stack pop and a match
 * tap to the player route.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.sports.SportsScreen

// ── sports ────────────────────────────────────────────────────────────────────

class SportsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A match tap pushes the same argument-free player route that search and downloads use.
        SportsScreen(
            onBack = { nav.popBackStack() },
            onMatchClick = { nav.navigate("player") }
        )
    }
}
