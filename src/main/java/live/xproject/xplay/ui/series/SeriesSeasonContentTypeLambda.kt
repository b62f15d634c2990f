/*
 * Maps a list index to the content type of the season label at that position.
 */
package live.xproject.xplay.ui.series

internal class SeriesSeasonContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
