/*
 * Dispose handler that clears Playback.forceVlc and saves watch progress for vod or series items.
 * It then stops and frees the player and its LibVLC instance, so neither can be used after dispose
 * runs.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class VlcPlayerOnDisposeSave(
	val player: MediaPlayer,
	val libVlc: LibVLC,
	val itemState: MutableState<PlayItem>,
) : DisposableEffectResult {
	override fun dispose() {
		Playback.forceVlc = false
		// Persist VOD / series position only.
		val item = itemState.value
		if (item.contentType == "vod" || item.contentType == "series") {
			// A length of zero or less skips saving; otherwise the saved values are player.time
			// against player.length, stamped with the current wall-clock milliseconds.
			if (player.length > 0) ServiceLocator.library.saveProgress(ContinueItem(
				item.contentType,
				item.contentId,
				item.title,
				item.poster,
				item.ext,
				item.episodeId,
				item.subtitle,
				player.time,
				player.length,
				System.currentTimeMillis()
			))
		}
		// Teardown order: stop playback, detach views and drop the event listener, then release
		// the player, and release LibVLC last.
		player.stop(); player.detachViews(); player.setEventListener(null)
		player.release(); libVlc.release()
	}
}
