package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.ui.PlayerView
import androidx.mediarouter.media.MediaRouter

/**
 * Formats milliseconds as H:MM:SS, or M:SS under an hour; leftover milliseconds are dropped, so
 * 3,723,999 gives 1:02:03 and 83,000 gives 1:23.
 */
private fun formatTime(ms: Long): String {
    // Zero and negative inputs both read as 0:00 rather than a signed time.
    if (ms <= 0L) return "0:00"
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Minutes are zero-padded only when an hour field precedes them.
    return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds) else String.format("%d:%02d", minutes, seconds)
}

// Setters and readers for the player screen's state holders.
private fun setPlayItem(owner: MutableState<PlayItem>, value: PlayItem) { owner.value = value }

private fun setPlayerString(owner: MutableState<String>, value: String) { owner.value = value }

private fun setPlayerTime(owner: MutableLongState, value: Long) { owner.longValue = value }

private fun setPlayerPosition(owner: MutableLongState, value: Long) { owner.longValue = value }

/**
 * The value parameter is non-null, so this setter can fill the state but never clear it back to
 * null.
 */
private fun setProgramme(owner: MutableState<PlayerProgramme?>, value: PlayerProgramme) { owner.value = value }

private fun setProgrammes(owner: MutableState<List<PlayerProgramme>>, value: List<PlayerProgramme>) { owner.value = value }

internal fun readIntState(owner: State<Int?>): Int? = owner.value

private fun setPlayerView(owner: MutableState<PlayerView>, value: PlayerView) { owner.value = value }

internal fun setPlayerIndex(owner: MutableIntState, value: Int) { owner.intValue = value }

private fun setPlayerFloat(owner: MutableFloatState, value: Float) { owner.floatValue = value }

private fun readFloatState(owner: State<Float>): Float = owner.value

private fun readStringState(owner: State<String>): String = owner.value

private fun setPlayerInt(owner: MutableIntState, value: Int) { owner.intValue = value }

private fun setRoutes(owner: MutableState<List<MediaRouter.RouteInfo>>, value: List<MediaRouter.RouteInfo>) { owner.value = value }
