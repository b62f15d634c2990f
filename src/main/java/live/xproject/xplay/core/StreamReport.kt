package live.xproject.xplay.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** Sends the user's report of a broken stream to the app maker's service, for the provider. */
object StreamReport {
    /** Reason codes and their labels, in the order the report dialog lists them. */
    val REASONS: List<Pair<String, String>> = listOf(
        "no_video" to "No picture",
        "no_audio" to "No sound",
        "buffering" to "Keeps buffering",
        "wrong_channel" to "Wrong channel",
        "poor_quality" to "Poor quality",
        "other" to "Something else",
    )

    @Serializable
    private data class Report(
        val deviceId: String, val username: String, val streamId: Int, val title: String, val reason: String, val at: Long,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var deviceId: String = ""

    fun setDeviceId(id: String) { deviceId = id }

    /** Sends in the background; a failure is dropped, as a report is best effort. */
    fun report(streamId: Int, title: String, reason: String): Job = scope.launch {
        val body = Report(deviceId, ServiceLocator.xtream.currentUsername, streamId, title, reason, System.currentTimeMillis())
        runCatching { Maker.post("report", Maker.json.encodeToString(Report.serializer(), body)) }
    }
}
