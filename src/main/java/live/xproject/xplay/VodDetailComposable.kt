/*
 * Shows the VOD detail screen for the route's vodId, mapping its back and play actions onto
 * navigation; a missing id becomes 0.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.vod.VodDetailScreen

class VodDetailComposable(
    private val nav: NavHostController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getInt("vodId") ?: 0
        // If popBackStack returns false because nothing can be popped, Back opens home instead.
        VodDetailScreen(
            vodId = id,
            onBack = { if (!nav.popBackStack()) nav.navigate("home") },
            onPlay = { nav.navigate("player") },
        )
    }
}
