/*
 * Ties the recordings screen to navigation: back pops the stack, and play opens the player route.
 */
package live.xproject.xplay

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.recordings.RecordingsScreen

/** Content of the "recordings" route. */
@Composable
internal fun RecordingsRouteContent(
    nav: NavHostController,
) {
    RecordingsScreen(
        onBack = { nav.popBackStack() },
        onPlay = { nav.navigate("player") },
    )
}
