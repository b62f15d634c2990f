/*
 * Resets SyncManager, logs out through the repository, then invokes the caller's callback.
 */
package live.xproject.xplay.ui.settings

import live.xproject.xplay.core.SyncManager
import live.xproject.xplay.data.repository.XtreamRepository

internal suspend fun logout(repository: XtreamRepository, onLoggedOut: () -> Unit) {
    SyncManager.reset()
    repository.logout()
    onLoggedOut()
}
