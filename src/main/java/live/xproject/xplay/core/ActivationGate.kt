package live.xproject.xplay.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import live.xproject.xplay.data.model.TrialResponse

/** The app maker's licence check for this device, asked at every start; nothing stored passes it. */
object ActivationGate {
    var activated by mutableStateOf(false)
        private set

    suspend fun init(context: Context) {
        activated = runCatching {
            Maker.json.decodeFromString(TrialResponse.serializer(), Maker.post("licence", deviceBody(context))).ok
        }.getOrDefault(false)
    }
}
