/*
 * Puts one channel into the shared Playback state, then asks the host to open fullscreen.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.runtime.snapshots.SnapshotStateList
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.ZapChannel

internal class OpenFullscreenAction(
    private val ch: LiveStream,
    private val repo: XtreamRepository,
    private val tiles: SnapshotStateList<LiveStream>,
    private val onOpenFullscreen: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // hasArchive is true only when tvArchive equals 1. Any other value, such as 0 or 2, counts
        // as no archive.
        Playback.current = PlayItem(ch.name, repo.liveUrl(ch.streamId),
            isLive = true, streamId = ch.streamId,
            logo = ch.streamIcon, hasArchive = ch.tvArchive == 1)
        // map builds a new list from the tiles in their current order, so later grid changes don't
        // reach it.
        Playback.channels = tiles.map {
            ZapChannel(it.num, it.name, it.streamId, it.streamIcon, it.tvArchive == 1)
        }
        // Runs only after both Playback fields are set.
        onOpenFullscreen()
    }
}
