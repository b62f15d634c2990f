package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import live.xproject.xplay.core.Parental
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.PlayerScreen
import live.xproject.xplay.ui.player.VlcPlayerScreen

/** Picks the in-app player, or hands the stream off to the user's external player. */
internal class PlayerDestination(private val nav: NavHostController) {
    // Back is ignored while Parental reports a lock, which keeps the user on the player.
    private fun back() {
        if (Parental.isLocked()) return
        nav.popBackStack()
    }

    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val ctx = LocalContext.current
        val engine by ServiceLocator.appPrefs.playerEngine.collectAsStateWithLifecycle()
        val external by ServiceLocator.appPrefs.externalPlayer.collectAsStateWithLifecycle()
        if (engine == null || external == null) return // render nothing until both preferences have a value
        when {
            // Keyed on Unit, the launch runs once while this entry stays composed, not on every
            // recomposition; this branch draws nothing.
            external == true -> LaunchedEffect(Unit) { launchExternalPlayer(nav, ctx) }
            // The external-player preference wins over both checks below; forceVlc selects VLC
            // even when the engine preference names another player.
            engine == "vlc" || Playback.forceVlc ->
                VlcPlayerScreen(onBack = remember(nav) { { back() } })
            else -> PlayerScreen(
                onBack = remember(nav) { { back() } },
                // Switch to VLC: set the flag, pop the app player, then push the
                // player route again, which now picks VLC.
                onRetryVlc = remember(nav) {
                    {
                        // Set before navigating so the new composition of this route reads it and
                        // takes the VLC branch.
                        Playback.forceVlc = true
                        nav.popBackStack()
                        nav.navigate("player")
                    }
                },
            )
        }
    }
}
