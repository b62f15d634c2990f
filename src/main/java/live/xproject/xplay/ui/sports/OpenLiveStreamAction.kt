/*
 * Handles a chosen live channel by making it the current playback item, with the stream URL taken
 * from the Xtream service, and then calling onOpenPlayer.
 */
package live.xproject.xplay.ui.sports

import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback

class OpenLiveStreamAction(private val onOpenPlayer: () -> Unit) : (LiveStream) -> Unit {
    override fun invoke(ch: LiveStream) {
        // hasArchive is true only when tvArchive equals exactly 1.
        Playback.setCurrent(
            PlayItem(ch.name, ServiceLocator.xtream.liveUrl(ch.streamId), isLive = true, streamId = ch.streamId, logo = ch.streamIcon, hasArchive = ch.tvArchive == 1),
        )
        onOpenPlayer()
    }
}
