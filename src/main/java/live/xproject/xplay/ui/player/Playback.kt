package live.xproject.xplay.ui.player

/**
 * What the player is asked to play: the screens set [current] (and the zap list or episode queue)
 * before they open the player route, which reads them.
 */
object Playback {
    @Volatile var current: PlayItem? = null
    /** Live channels to zap through, in the order the user saw them. */
    @Volatile var channels: List<ZapChannel> = emptyList()
    /** The series' episodes in order, so the player can offer the next one. */
    @Volatile var episodes: List<PlayItem> = emptyList()
    /** The channel played before the current one, for the "last channel" key. */
    @Volatile var lastChannel: ZapChannel? = null
    /** Set when the app player asks to retry the stream in VLC. */
    @Volatile var forceVlc: Boolean = false
    /** Whether the last playback error was a network error rather than a bad stream. */
    @Volatile var lastErrorWasNetwork: Boolean = false

    @JvmName("setCurrentItem") fun setCurrent(item: PlayItem) { current = item }
}
