package live.xproject.xplay.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Refreshes the catalogue in the background every refresh-hours (the setting). */
object SyncManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** Starts the refresh loop once; later calls while it runs do nothing. */
    @Synchronized fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                val hours = ServiceLocator.appPrefs.refreshHoursOnce().coerceAtLeast(1)
                val due = CatalogSync.lastLoadedMs + hours * 3_600_000L
                val wait = due - System.currentTimeMillis()
                if (wait <= 0) { RefreshBus.bump(); delay(60_000) } else delay(minOf(wait, 15 * 60_000L))
            }
        }
    }

    /** Stops the loop and forgets the last load, as on signing out. */
    @Synchronized fun reset() {
        job?.cancel(); job = null
        CatalogSync.reset()
    }
}
