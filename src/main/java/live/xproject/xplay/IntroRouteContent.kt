package live.xproject.xplay

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.Trial
import live.xproject.xplay.ui.intro.IntroScreen

/** Content of the "intro" route. */
@Composable
internal fun IntroRouteContent(
    scope: CoroutineScope,
    nav: NavHostController,
) {
    val context = LocalContext.current
    // restore() runs off the click in the activity-wide scope, so Begin does not block the UI.
    IntroScreen(onBegin = {
        scope.launch {
            // A restored session goes to profile selection, otherwise to login.
            val ok = ServiceLocator.xtream.restore()
            nav.navigate(if (ok) "profiles" else "login") {
                // Removing intro from the stack means Back from login or profiles does not return
                // to it.
                popUpTo("intro") { inclusive = true }
            }
        }
    },
        onBuy = { url ->
            // Without a checkout URL go to the trial screen instead.
            if (url.isNullOrBlank()) nav.navigate("trial_start")
            else nav.navigate("paywall")
        },
        onHaveCode = {
            nav.navigate("trial_start") { launchSingleTop = true } },
        onTestDrive = {
            // Seed a test-drive trial and go straight into the app once it is granted; a refusal
            // is shown by seedTestDrive and the app stays on intro.
            scope.launch {
                if (Trial.seedTestDrive(context)) nav.navigate("home") { launchSingleTop = true }
            }
        })
}
