/*
 * Turns a content-type function over episodes into one over list indices by looking up the episode
 * at each index.
 */
package live.xproject.xplay.ui.series

import live.xproject.xplay.data.model.Episode

internal class SeriesEpisodeContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Episode>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
