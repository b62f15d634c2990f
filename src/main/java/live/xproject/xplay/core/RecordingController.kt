package live.xproject.xplay.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Which live stream is being recorded now (null: none); RecordingService keeps it current. */
object RecordingController {
    private val active = MutableStateFlow<Int?>(null)
    val activeStreamId: StateFlow<Int?> = active

    internal fun setActive(streamId: Int?) { active.value = streamId }
}
