package live.xproject.xplay.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/**
 * Effect body for a DisposableEffect. It holds the player, LibVLC and the states so they can be
 * passed on together with the scope Compose supplies.
 */
internal class VlcPlayerDisposeLambda(
	val player: MediaPlayer,
	val vlc: LibVLC,
	val callback: () -> Unit,
	val itemState: MutableState<PlayItem>,
	val volumeState: MutableState<Boolean>,
	val seekState: MutableState<Boolean>,
	val positionState: MutableLongState,
	val lengthState: MutableLongState,
	val showControlsState: MutableState<Boolean>,
	val watchingState: MutableState<Boolean>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
	override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
		// The returned result's dispose runs when the effect leaves composition or its keys
		// change.
		return disposeVlcEffect(
			player,
			vlc,
			callback,
			itemState,
			volumeState,
			seekState,
			positionState,
			lengthState,
			showControlsState,
			watchingState,
			scope
		)
	}
}
