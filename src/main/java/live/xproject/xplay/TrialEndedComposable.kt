/*
 * Shows the trial-ended screen and routes its two choices onward, removing this screen from the
 * back stack either way.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.trial.TrialEndedScreen

class TrialEndedComposable(
    private val nav: NavHostController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        TrialEndedScreen(
            onSeePlans = {
                nav.navigate("profiles") {
                    // Inclusive popUpTo drops trial_ended itself, so Back from profiles can't
                    // return to it.
                    popUpTo("trial_ended") { inclusive = true }
                }
            },
            onContinue = {
                nav.navigate("home") { popUpTo("trial_ended") { inclusive = true }; launchSingleTop = true }
            },
        )
    }
}
