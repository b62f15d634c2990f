/*
 * Releases the audio loudness enhancer when the effect is disposed; a null enhancer is skipped and
 * any exception from release is swallowed.
 */
package live.xproject.xplay.ui.player

import android.media.audiofx.LoudnessEnhancer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class LoudnessReleaser(private val scope: DisposableEffectScope, private val enhancer: LoudnessEnhancer?) : DisposableEffectResult {
    override fun dispose() { runCatching { enhancer?.release() } }
}
