/*
 * Serializable trial offer details; defaults let decoding succeed when any key is absent.
 */
package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TrialInfo(
    val telegram: String = "",
    val hours: Int = 24,
    val portal: String = "",
    val subscribe: String = "",
    val price: String = "",
)
