/*
 * A content-type function that ignores its argument and always returns null.
 */
package live.xproject.xplay.ui.series

internal object SeriesEpisodeNoContentType :
    Function1<Any?, Nothing?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
