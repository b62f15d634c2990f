package live.xproject.xplay

import androidx.navigation.NavHostController

import live.xproject.xplay.core.ServiceLocator

/**
 * Re-test the stored credentials against Xtream. If they still work, land
 * the user on "profiles"; otherwise fall back to "login". We pop the
 * paywall out of the back stack so Back can't return to it.
 */
internal suspend fun restoreAndNavigate(nav: NavHostController) {
    val restored = ServiceLocator.xtream.restore()
    // restored only picks the destination; this suspends until restore() returns, so callers must
    // run it in a coroutine.
    nav.navigate(if (restored) "profiles" else "login") {
        popUpTo("paywall") { inclusive = true }
    }
}
