package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesStream(
    @Serializable(TolerantInt::class) val num: Int = 0,
    val name: String = "",
    @SerialName("series_id") @Serializable(TolerantInt::class) val seriesId: Int = 0,
    val cover: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    @SerialName("rating_5based") @Serializable(TolerantDouble::class) val rating5: Double = 0.0,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("last_modified") val lastModified: String? = null,
)
