/*
 * Shows the reminders screen as a navigation destination; its only exit pops the shared
 * controller's back stack.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.reminders.RemindersScreen

// ── reminders ─────────────────────────────────────────────────────────────────

class RemindersDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Going back returns to whichever route opened reminders.
        RemindersScreen(
            onBack = { nav.popBackStack() }
        )
    }
}
