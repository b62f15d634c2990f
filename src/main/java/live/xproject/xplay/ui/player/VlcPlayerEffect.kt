/*
 * Wraps a VLC MediaPlayer, its LibVLC instance, a back callback and the Compose state holders for
 * item, buffering, scrubbing, position, duration, error and playing into a function object that a
 * DisposableEffect can run as its body.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

internal class VlcPlayerEffect(
	val player: MediaPlayer,
	val vlc: LibVLC,
	val onBack: () -> Unit,
	val itemState: MutableState<PlayItem>,
	val bufferingState: MutableState<Boolean>,
	val scrubbingState: MutableState<Boolean>,
	val posState: MutableLongState,
	val durState: MutableLongState,
	val hadErrorState: MutableState<Boolean>,
	val playingState: MutableState<Boolean>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
	/**
	 * Passes every captured value, with the effect scope last, to startVlcPlayback; the
	 * DisposableEffectResult it returns is what Compose calls when the effect is disposed.
	 */
	override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
		return startVlcPlayback(
			player,
			vlc,
			onBack,
			itemState,
			bufferingState,
			scrubbingState,
			posState,
			durState,
			hadErrorState,
			playingState,
			scope
		)
	}
}
