package live.xproject.xplay.ui.player

/**
 * One playable item handed to the viewer.
 */
data class PlayItem(
    val title: String,
    val url: String,
    val isLive: Boolean,
    val subtitle: String? = null,
    val streamId: Int = 0,
    val logo: String? = null,
    val hasArchive: Boolean = false,
    val contentType: String? = null,
    val contentId: Int = 0,
    val poster: String? = null,
    val ext: String? = null,
    val episodeId: String? = null,
    val startPositionMs: Long = 0L,
    val offline: Boolean = false,
)
