/*
 * Hosts the app's Compose UI and turns remote-control key presses into calls on the player
 * callbacks held in PlayerKeys. Before onCreate, attachBaseContext wraps the context for locale.
 * onCreate then shows the splash screen, applies BrandCache, sets the themed content and runs
 * startupTask once. Each key press reads the PlayerKeys fields again. Digit and channel keys act
 * whenever their callbacks exist, but D-pad and centre keys are taken only while watching is true.
 */
package live.xproject.xplay

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import live.xproject.xplay.core.BrandCache
import live.xproject.xplay.core.LocaleManager
import live.xproject.xplay.ui.player.PlayerKeys
import live.xproject.xplay.ui.theme.XPlayTheme

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // This has to happen here, because attachBaseContext runs before onCreate, so resources
        // resolve in the chosen locale from the start.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    // Remote keys handled for the player; anything not handled falls back to the default.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Number keys 0–9 → channel number entry.
        val onDigit = PlayerKeys.onDigit
        // Key codes 0–9 are contiguous, so subtracting KEYCODE_0 gives the digit, e.g. KEYCODE_7
        // yields 7.
        if (onDigit != null && keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            onDigit(keyCode - KeyEvent.KEYCODE_0)
            return true
        }
        // Channel up/down keys.
        if (PlayerKeys.onChannel != null && keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { PlayerKeys.onChannel?.invoke(1); return true }
        // Channel keys are checked before the watching test, so they work whenever onChannel is
        // set.
        if (PlayerKeys.onChannel != null && keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { PlayerKeys.onChannel?.invoke(-1); return true }
        // Outside playback every other key falls through, so D-pad focus movement in menus stays
        // intact.
        if (!PlayerKeys.watching) return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            // Live: ↑/↓ change channel, ←/→ volume. Otherwise: ↑/↓ volume, ←/→ seek.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (PlayerKeys.isLive) PlayerKeys.onChannel?.invoke(1)
                else PlayerKeys.onVolume?.invoke(1)
                // True is returned even if the callback is null, so the key is consumed and focus
                // never moves during playback.
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (PlayerKeys.isLive) PlayerKeys.onChannel?.invoke(-1)
                else PlayerKeys.onVolume?.invoke(-1)
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (PlayerKeys.isLive) PlayerKeys.onVolume?.invoke(-1)
                else PlayerKeys.onSeek?.invoke(-1)
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (PlayerKeys.isLive) PlayerKeys.onVolume?.invoke(1)
                else PlayerKeys.onSeek?.invoke(1)
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                PlayerKeys.onShowControls?.invoke(); true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        BrandCache.apply(this)
        // Keying the effect on Unit runs startupTask once when the content first composes, not on
        // recomposition.
        setContent { XPlayTheme {
            // Refresh server config and apply the stored accent.
            LaunchedEffect(Unit) { startupTask() }
            // MainActivityContent returns a composable that is invoked at once.
            MainActivityContent(this)()
        } }
    }
}
