package live.xproject.xplay.core

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.put

/** Tells the app maker's service about this install, once per install. */
object Telemetry {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sends the ping in the background until one is answered; later starts send nothing. */
    fun pingInstall(app: Context): Job = scope.launch {
        val prefs = makerPrefs(app)
        if (prefs.getBoolean("install_pinged", false)) return@launch
        val body = deviceBody(app) {
            put("version", UpdateManager.installedVersion(app)); put("sdk", Build.VERSION.SDK_INT); put("model", Build.MODEL ?: "")
        }
        runCatching { Maker.post("install", body) }.onSuccess { prefs.edit().putBoolean("install_pinged", true).apply() }
    }
}
