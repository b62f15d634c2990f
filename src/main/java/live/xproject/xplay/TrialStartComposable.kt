/*
 * Shows the trial-start screen and routes its three outcomes: starting a trial or activating
 * leaves this screen off the back stack, while entering a code keeps it beneath login.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.trial.TrialStartScreen

class TrialStartComposable(
    private val nav: NavHostController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        TrialStartScreen(
            onStartTrial = {
                nav.navigate("profiles") {
                    // Inclusive pop removes trial_start, so Back from profiles skips it.
                    popUpTo("trial_start") { inclusive = true }
                }
            },
            onAlreadyHaveCode = {
                nav.navigate("login")
            },
            onActivated = {
                nav.navigate("home") { popUpTo("trial_start") { inclusive = true }; launchSingleTop = true }
            },
        )
    }
}
