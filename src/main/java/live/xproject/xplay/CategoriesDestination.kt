/*
 * Hosts the categories screen as a navigation destination whose only action, going back, pops the
 * shared controller's back stack.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.categories.CategoriesScreen

// ── Categories ────────────────────────────────────────────────────────────────

class CategoriesDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Popping returns to whichever entry pushed this one.
        CategoriesScreen(onBack = { nav.popBackStack() })
    }
}
