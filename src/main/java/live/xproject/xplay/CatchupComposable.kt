/*
 * Turns a back-stack entry into the catch-up screen, passing route arguments in and mapping its
 * back and watch callbacks onto navigation.
 */
package live.xproject.xplay

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.catchup.CatchupScreen

class CatchupComposable(
    private val nav: NavHostController,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val streamId = entry.arguments?.getInt("streamId") ?: 0
        // The channel name arrives URI-encoded, so "News%20HD" becomes "News HD"; an absent
        // argument yields an empty title.
        val title = entry.arguments?.getString("channel")?.let { Uri.decode(it) } ?: ""
        CatchupScreen(
            streamId = streamId,
            channelTitle = title,
            onBack = { nav.popBackStack() },
            onWatchProgram = { nav.navigate("player") },
        )
    }
}
