/*
 * Places the VPN screen in the navigation graph with back as its only exit, popping the shared
 * controller's stack to the previous entry.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.vpn.VpnScreen

// ── VPN ───────────────────────────────────────────────────────────────────────

class VpnDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        VpnScreen(onBack = { nav.popBackStack() })
    }
}
