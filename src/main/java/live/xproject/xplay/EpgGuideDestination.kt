package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.guide.EpgGuideScreen

// ── EPG guide ─────────────────────────────────────────────────────────────────

/**
 * Full-screen TV program guide. Picking an entry opens the shared `player` route.
 */
class EpgGuideDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The player is pushed on top of the guide, so backing out of playback lands here again;
        // system back handles leaving the guide.
        EpgGuideScreen(
            onOpenPlayer = { nav.navigate("player") }
        )
    }
}
