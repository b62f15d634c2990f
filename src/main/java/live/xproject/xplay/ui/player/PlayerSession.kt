package live.xproject.xplay.ui.player

/** Starts playback from screens that hold only a URL and a title: sets [Playback.current]. */
object PlayerSession {
    fun play(url: String, isLive: Boolean, title: String, contentId: Long = 0L, artwork: String? = null,
             contentType: String? = null, ext: String? = null, episodeId: String? = null, startPositionMs: Long = 0L) {
        // A live item's id is its stream id, which the player's guide, zapping and recents use.
        Playback.current = PlayItem(
            title = title, url = url, isLive = isLive,
            streamId = if (isLive) contentId.toInt() else 0,
            contentId = contentId.toInt(), poster = artwork,
            contentType = contentType, ext = ext, episodeId = episodeId, startPositionMs = startPositionMs,
        )
    }
}
