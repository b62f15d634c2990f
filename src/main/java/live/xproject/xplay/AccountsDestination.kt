/*
 * Wraps the accounts screen as a navigation destination, turning its three callbacks into calls on
 * the shared NavHostController.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.accounts.AccountsScreen

// ── Accounts ──────────────────────────────────────────────────────────────────

class AccountsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Going home pops every entry up to and including the existing home entry before pushing a
        // fresh one, so home ends up alone on top; adding an account pushes login over this
        // screen.
        AccountsScreen(
            onBack = { nav.popBackStack() },
            onGoHome = { nav.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true } },
            onAddAccount = { nav.navigate("login") }
        )
    }
}
