/*
 * A suspending loader that returns the repository's series info for the series id given at
 * construction, called with a coroutine scope.
 */
package live.xproject.xplay.ui.series

import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.repository.XtreamRepository

internal class SeriesInfoLoader(
    private val repository: XtreamRepository,
    private val seriesId: Int,
) : suspend (CoroutineScope) -> SeriesInfoResponse {
    override suspend fun invoke(scope: CoroutineScope): SeriesInfoResponse = repository.seriesInfo(seriesId)
}
