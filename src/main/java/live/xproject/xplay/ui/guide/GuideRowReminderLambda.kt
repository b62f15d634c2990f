/*
 * Saves a programme reminder as a suspend function run in a coroutine scope. It ignores the scope
 * and passes the id, the channel's details, the programme title and the trigger time to the shared
 * store.
 */
package live.xproject.xplay.ui.guide

import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.ScheduledReminder

/** Persists a reminder asynchronously (the store's add is a suspend fun). */
internal class GuideRowReminderLambda(
    private val id: Int,
    private val channel: LiveStream,
    private val p: EpgProg,
    private val atMs: Long,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Any exception from addReminder propagates to the coroutine that runs this.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        ServiceLocator.store.addReminder(
            id, channel.streamId, channel.name,
            channel.streamIcon, p.title, atMs,
        )
    }
}
