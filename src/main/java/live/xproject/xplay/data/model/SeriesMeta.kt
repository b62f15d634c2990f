package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesMeta(
    val name: String = "",
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    @SerialName("youtube_trailer") val youtubeTrailer: String? = null,
)

@Serializable
data class SeriesSeason(
    @SerialName("season_number") @Serializable(TolerantInt::class) val seasonNumber: Int = 0,
    val name: String? = null,
    val cover: String? = null,
)

@Serializable
data class EpisodeInfo(
    @SerialName("movie_image") val movieImage: String? = null,
    val plot: String? = null,
    val duration: String? = null,
)
