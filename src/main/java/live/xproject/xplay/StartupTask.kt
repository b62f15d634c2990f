package live.xproject.xplay

import live.xproject.xplay.core.Notices
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.home.refreshSources

/**
 * Cold-start housekeeping: pull fresh server config (branding, notices) and apply the stored
 * theme accent. Each step catches independently so a single failure never blocks launch.
 */
internal suspend fun MainActivity.startupTask() {
    val cfg = refreshSources(ServiceLocator.appPrefs) ?: return
    try { Notices.showIfNew(this, cfg) } catch (e: Throwable) { }
}
