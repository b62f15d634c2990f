package live.xproject.xplay.core

import kotlinx.serialization.Serializable
import live.xproject.xplay.data.model.TrialResponse

/** Redeems an activation code with the app maker's activation service. */
object Activation {
    @Serializable private data class Request(val code: String)

    /** The service's answer; ok is false, with its message, for a code it does not accept. */
    suspend fun redeem(code: String): TrialResponse = Maker.json.decodeFromString(
        TrialResponse.serializer(),
        Maker.post("activate", Maker.json.encodeToString(Request.serializer(), Request(code.trim()))),
    )
}
