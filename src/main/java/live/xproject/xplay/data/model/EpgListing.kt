package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One programme; title and description arrive base64-encoded, timestamps as epoch seconds text. */
@Serializable
data class EpgListing(
    val id: String? = null,
    val title: String = "",
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    @SerialName("start_timestamp") val startTimestamp: String? = null,
    @SerialName("stop_timestamp") val stopTimestamp: String? = null,
)

@Serializable
data class EpgResponse(@SerialName("epg_listings") val listings: List<EpgListing> = emptyList())
