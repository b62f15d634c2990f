package live.xproject.xplay.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback

/**
 * Reports streams the app's player gave up on: when playback of the current item falls back to
 * VLC ([Playback.forceVlc]), the maker's report service hears of it once per item.
 */
object PlaybackFailureWatcher {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    /** Starts watching once; later calls while it runs do nothing. */
    @Synchronized fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            var reported: PlayItem? = null
            while (isActive) {
                val item = Playback.current
                if (Playback.forceVlc && item != null && item !== reported) {
                    reported = item
                    StreamReport.report(item.streamId, item.title, "no_video")
                }
                delay(1_000)
            }
        }
    }
}
