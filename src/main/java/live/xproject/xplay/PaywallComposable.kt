package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import live.xproject.xplay.ui.paywall.PaywallScreen

/**
 * onLogout cannot suspend, so the suspending restore-and-navigate runs in a coroutine launched on
 * the supplied scope.
 */
class PaywallComposable(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onLogout re-checks stored credentials rather than clearing them; valid ones still lead
        // to profiles.
        PaywallScreen(
            onBack = { nav.popBackStack() },
            // Purchase confirmed: go straight into the app. Popping intro inclusively means back
            // from home can't return to intro or this paywall.
            onSubscribed = {
                nav.navigate("home") { popUpTo("intro") { inclusive = true }; launchSingleTop = true }
            },
            onLogout = {
                scope.launch { restoreAndNavigate(nav) }
            },
        )
    }
}
