package live.xproject.xplay

import android.app.Application
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.Telemetry
import live.xproject.xplay.core.UpdateNotifier

/**
 * Runs before any activity is created, so these singletons exist before MainActivity composes.
 */
class XPlayApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialise the shared singletons, report the install and schedule
        // the update notifier.
        ServiceLocator.init(this)
        Telemetry.pingInstall(this)
        UpdateNotifier.schedule(this)
    }
}
