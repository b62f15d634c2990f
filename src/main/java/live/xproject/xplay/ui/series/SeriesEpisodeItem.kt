/*
 * Renders the episode row at a list index, marking it watched when its library key is in the
 * shared watched set.
 */
package live.xproject.xplay.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Episode

internal class SeriesEpisodeItem(
    private val items: List<Episode>,
    private val seriesId: Int,
    private val startEpisode: Function1<Episode, Unit>,
    private val watched: State<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        val key = ServiceLocator.library.episodeKey(seriesId, episode.id)
        // Reading watched.value here makes the row recompose whenever the watched set changes.
        val isWatched = key in watched.value
        EpisodeRow(
            ep = episode,
            isWatched = isWatched,
            onToggleWatched = { ServiceLocator.library.toggleWatched(seriesId, episode.id, isWatched) },
            onPlay = { startEpisode(episode) },
        )
    }
}
