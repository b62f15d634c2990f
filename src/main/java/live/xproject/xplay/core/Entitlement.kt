package live.xproject.xplay.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.Serializable

/** Whether this device's purchase is paid, as the app maker's billing service answers. */
object Entitlement {
    @Serializable private data class Answer(val paid: Boolean = false)

    /** Unpaid until the service says otherwise. */
    var paid by mutableStateOf(false)
        private set

    suspend fun init(context: Context) { refresh(context) }

    /** Asks the service again; an unreachable service counts as unpaid. */
    suspend fun refresh(context: Context): Boolean {
        paid = runCatching {
            Maker.json.decodeFromString(Answer.serializer(), Maker.post("entitlement", deviceBody(context))).paid
        }.getOrDefault(false)
        return paid
    }
}
