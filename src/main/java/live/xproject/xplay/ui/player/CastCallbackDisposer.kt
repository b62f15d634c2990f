/*
 * Unregisters the cast route callback from the media router when the owning Compose effect leaves
 * composition.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.mediarouter.media.MediaRouter

internal class CastCallbackDisposer(private val router: MediaRouter, private val callback: CastRouteCallback) : DisposableEffectResult { override fun dispose() { router.removeCallback(callback) } }
