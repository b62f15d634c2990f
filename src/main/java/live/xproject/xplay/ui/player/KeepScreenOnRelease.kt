package live.xproject.xplay.ui.player

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Release the keep-screen-on window flag when the player screen goes away.
internal class KeepScreenOnRelease(private val window: Window?) : DisposableEffectResult {
    /**
     * Does nothing when no window was available.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
