package live.xproject.xplay.ui.series

/**
 * Ignores its argument and returns null for every episode item.
 */
internal object SeriesEpisodeDefaultKey :
    Function1<Any?, Nothing?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") p1: Any?): Nothing? = null
}
