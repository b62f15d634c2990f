/*
 * Decides whether the device is a TV and caches the answer for the process in a volatile field. A
 * device counts as a TV if its UI mode is television, it has the leanback feature, or it lacks a
 * touchscreen. Any lookup that throws counts as false. The composable wrapper also remembers the
 * answer per Context.
 */
package live.xproject.xplay.ui.components

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext


object TvEnv {
    /**
     * Null until the first check. Concurrent first calls may each compute the value and store it.
     */
    @Volatile private var cached: Boolean? = null
    fun isTv(context: Context): Boolean {
        cached?.let { return it }
        val ctx = context.applicationContext
        val uiMode = runCatching {
            (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }.getOrDefault(false)
        val pm = ctx.packageManager
        val leanback = runCatching { pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }.getOrDefault(false)
        val touchAbsent = runCatching { !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) }.getOrDefault(false)
        // A phone with a touchscreen and normal UI mode gives false.
        val tv = uiMode || leanback || touchAbsent
        cached = tv
        return tv
    }
}

@Composable
fun isTv(): Boolean {
    val ctx = LocalContext.current
    return remember(ctx) { TvEnv.isTv(ctx) }
}
