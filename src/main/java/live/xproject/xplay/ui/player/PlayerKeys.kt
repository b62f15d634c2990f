package live.xproject.xplay.ui.player

/**
 * Shared player key-handling hooks and state. All `@Volatile` since they may be
 * read and written from different threads.
 */
object PlayerKeys {
    @Volatile var isLive: Boolean = false
    @Volatile var watching: Boolean = false
    /**
     * Each hook stays null until something assigns it, so callers must null-check before invoking.
     */
    @Volatile var onSeek: ((Int) -> Unit)? = null
    @Volatile var onChannel: ((Int) -> Unit)? = null
    @Volatile var onVolume: ((Int) -> Unit)? = null
    @Volatile var onShowControls: (() -> Unit)? = null
    @Volatile var onDigit: ((Int) -> Unit)? = null
}
