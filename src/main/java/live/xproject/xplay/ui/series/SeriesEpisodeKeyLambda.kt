/*
 * Turns a key function over episodes into one over list indices by applying it to the episode at
 * each index.
 */
package live.xproject.xplay.ui.series

import live.xproject.xplay.data.model.Episode

internal class SeriesEpisodeKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<Episode>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
