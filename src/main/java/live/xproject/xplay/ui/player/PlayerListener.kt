package live.xproject.xplay.ui.player

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Local player events for [createPlayerEffect]: keeps the position of a failure and retries. */
internal class PlayerListener(
    private val retries: IntArray,
    private val urlOverride: MutableState<*>,
    private val pendingResume: MutableState<*>,
    private val appliedTracks: MutableState<*>,
    private val currentItem: MutableState<*>,
    private val exo: ExoPlayer,
    private val activity: Activity,
    private val ensureControlsVisible: () -> Unit,
    private val context: Context,
    private val lastPositionMs: MutableState<*>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        @Suppress("UNCHECKED_CAST")
        (lastPositionMs as MutableState<Any?>).value = exo.currentPosition
        ensureControlsVisible()
        if (retries[0]++ < 4) { exo.prepare(); exo.play() }
    }
}
