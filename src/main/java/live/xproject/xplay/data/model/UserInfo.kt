package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The account part of the portal's sign-in reply. */
@Serializable
data class UserInfo(
    val username: String = "",
    val password: String = "",
    val message: String? = null,
    @Serializable(TolerantInt::class) val auth: Int = 0,
    val status: String? = null,
    /** Expiry in epoch seconds as text; null or blank for an unlimited line. */
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("is_trial") val isTrial: String? = null,
    @SerialName("active_cons") val activeCons: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
)

@Serializable
data class ServerInfo(
    val timezone: String = "",
    @SerialName("timestamp_now") val timestampNow: Long = 0L,
)

/** Reply of player_api.php without an action. */
@Serializable
data class AuthResponse(
    @SerialName("user_info") val userInfo: UserInfo? = null,
    @SerialName("server_info") val serverInfo: ServerInfo? = null,
)
