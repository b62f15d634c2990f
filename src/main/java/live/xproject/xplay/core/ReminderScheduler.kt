package live.xproject.xplay.core

import android.content.Context

/** Keeps the stored reminders and their alarms in step: alarms don't outlive a restart or an update. */
object ReminderScheduler {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
        Reminders.ensureChannel(this.context)
    }

    /** Sets again the alarm of every stored reminder still ahead, and drops those whose time has passed. */
    suspend fun rescanAll() {
        val store = ServiceLocator.reminders
        val now = System.currentTimeMillis()
        for (r in store.remindersOnce()) {
            if (r.atMillis > now) Reminders.schedule(context, r.atMillis, r.channel, r.programme)
            else store.remove(r.id)
        }
    }
}
