package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.downloads.DownloadsScreen

// ── Downloads ────────────────────────────────────────────────────────────────

/**
 * "My downloads" screen. Tapping a download plays it via the shared `player` route.
 */
class DownloadsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Back pops downloads, while playing pushes player above it, so returning from playback
        // reopens this list instead of the earlier screen.
        DownloadsScreen(
            onBack = { nav.popBackStack() },
            onOpenPlayer = { nav.navigate("player") }
        )
    }
}
