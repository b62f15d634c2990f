/*
 * Wires the multiview screen's callbacks to navigation: back pops one entry, the player route is
 * pushed, add goes to home as a single-top entry, and exit pops down to home while keeping it.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.multiview.MultiviewScreen

internal class MultiviewDestination(private val nav: NavHostController) {
    /**
     * remember(nav) keeps each callback lambda the same object across recompositions until nav
     * changes.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) =
        MultiviewScreen(
            onBack = remember(nav) { { nav.popBackStack() } },
            onOpenPlayer = remember(nav) { { nav.navigate("player") } },
            onAdd = remember(nav) { { nav.navigate("home") { launchSingleTop = true } } },
            onExit = remember(nav) { { nav.popBackStack("home", false) } },
        )
}
