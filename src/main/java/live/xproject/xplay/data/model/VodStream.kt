/*
 * Holds one VOD stream entry decoded from snake_case JSON keys, with the numeric fields read
 * through the TolerantInt and TolerantDouble serializers.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key absent from the JSON takes its default here, so a missing container_extension decodes as
 * "mp4" and a missing stream_id as 0.
 */
@Serializable
data class VodStream(
    @Serializable(TolerantInt::class) val num: Int = 0,
    val name: String = "",
    @SerialName("stream_id") @Serializable(TolerantInt::class) val streamId: Int = 0,
    @SerialName("stream_icon") @Serializable val streamIcon: String? = null,
    val rating: String? = null,
    @SerialName("rating_5based") @Serializable(TolerantDouble::class) val rating5: Double = 0.0,
    @SerialName("category_id") @Serializable val categoryId: String? = null,
    @Serializable val added: String? = null,
    @SerialName("container_extension") val containerExtension: String? = "mp4",
)
