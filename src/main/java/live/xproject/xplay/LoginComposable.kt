package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.login.LoginScreen

class LoginComposable(
    private val nav: NavHostController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Because login is popped inclusively, Back from profiles returns to what preceded login,
        // such as trial_start via its code option.
        LoginScreen(onConnected = {
            nav.navigate("profiles") {
                // Wipe login from the back stack — user should never
                // return to credential entry once authenticated.
                popUpTo("login") { inclusive = true }
            }
        })
    }
}
