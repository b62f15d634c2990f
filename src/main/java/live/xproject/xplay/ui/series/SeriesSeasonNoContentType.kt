package live.xproject.xplay.ui.series

// Default content type for the season list items: always null.
internal object SeriesSeasonNoContentType :
    Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every season item gets the same null.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
