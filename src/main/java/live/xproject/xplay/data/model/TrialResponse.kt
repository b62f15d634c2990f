/*
 * Serializable trial reply; since every field has a default, a reply missing ok decodes as not ok.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TrialResponse(
    val ok: Boolean = false,
    val username: String = "",
    val password: String = "",
    val portal: String = "",
    val expiresAt: Long = 0L,
    val telegram: String = "",
    val message: String = "",
)
