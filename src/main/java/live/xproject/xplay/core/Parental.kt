package live.xproject.xplay.core

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The parental lock: while a kids profile is active and the master PIN is on, the viewer is kept
 * where the parent left them (the player ignores back).
 */
object Parental {
    fun isLocked(): Boolean = runBlocking {
        val profiles = ServiceLocator.profiles
        profiles.isActiveKids() && profiles.masterPinEnabled.first()
    }
}
