package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveStream(
    @Serializable(TolerantInt::class) val num: Int = 0,
    val name: String = "",
    @SerialName("stream_id") @Serializable(TolerantInt::class) val streamId: Int = 0,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("tv_archive") @Serializable(TolerantInt::class) val tvArchive: Int = 0,
    @SerialName("tv_archive_duration") @Serializable(TolerantInt::class) val tvArchiveDuration: Int = 0,
)
