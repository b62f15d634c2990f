package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodInfoResponse(
    val info: VodInfo? = null,
    @SerialName("movie_data") val movieData: MovieData? = null,
)

@Serializable
data class VodInfo(
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("backdrop_path") val backdrop: List<String>? = null,
    val plot: String? = null,
    val genre: String? = null,
    val releasedate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val cast: String? = null,
    @SerialName("youtube_trailer") val youtubeTrailer: String? = null,
)

@Serializable
data class MovieData(
    @SerialName("stream_id") @Serializable(TolerantInt::class) val streamId: Int = 0,
    val name: String = "",
    @SerialName("container_extension") val containerExtension: String? = null,
)
