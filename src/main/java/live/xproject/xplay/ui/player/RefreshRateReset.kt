/*
 * On disposal, resets the window's preferred refresh rate to 0 so the system picks its own,
 * undoing PlaybackListener's frame-rate match; runs on API 23+ only.
 */
package live.xproject.xplay.ui.player

import android.app.Activity
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class RefreshRateReset(private val scope: DisposableEffectScope, private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            runCatching { activity?.window?.let { window -> window.attributes = window.attributes.also { it.preferredRefreshRate = 0f } } }
    }
}
