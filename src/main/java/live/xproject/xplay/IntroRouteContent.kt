package live.xproject.xplay

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.intro.IntroScreen

/** Content of the "intro" route. */
@Composable
internal fun IntroRouteContent(
    scope: CoroutineScope,
    nav: NavHostController,
) {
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
    })
}
