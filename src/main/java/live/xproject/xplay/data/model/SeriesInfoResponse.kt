/*
 * Holds a series' metadata, seasons, and episode lists keyed by string.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class SeriesInfoResponse(
    val info: SeriesMeta? = null,
    val seasons: List<SeriesSeason> = emptyList(),
    val episodes: Map<String, List<Episode>> = emptyMap()
)
