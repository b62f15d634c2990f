/*
 * Turns a key function over season labels into one over list indices by applying it to the label
 * at each index.
 */
package live.xproject.xplay.ui.series

internal class SeriesSeasonKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
