/*
 * Describes one episode decoded with kotlinx.serialization, where absent JSON keys fall back to
 * the defaults below.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An explicit null container_extension stays null; only a missing key yields mp4.
 */
@Serializable
data class Episode(
    val id: String = "",
    @SerialName("episode_num") @Serializable(with = TolerantInt::class) val episodeNum: Int = 0,
    val title: String = "",
    @SerialName("container_extension") val containerExtension: String? = "mp4",
    val info: EpisodeInfo? = null,
    @Serializable(with = TolerantInt::class) val season: Int = 0
)
