package live.xproject.xplay

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import live.xproject.xplay.core.BrandCache
import live.xproject.xplay.core.Notices
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.setBrandAccent

/**
 * Cold-start housekeeping: pull fresh server config (branding, notices) and apply the stored
 * theme accent. Each step catches independently so a single failure never blocks launch.
 */
internal suspend fun MainActivity.startupTask() {
    // This stays null if reading the preference throws, which skips the accent step.
    var accentOnce: String? = null
    try {
        val cfg = ServiceLocator.config.load()
        // Only a branded config replaces the live brand and the cache; otherwise the brand applied
        // in onCreate stays.
        if (BrandCache.isBranded(cfg)) {
            BrandState.apply(cfg)
            BrandCache.save(this, cfg)
        }
        Notices.showIfNew(this, cfg)
    } catch (e: Throwable) { }
    // A blank or unparsable accent is ignored.
    try { accentOnce = ServiceLocator.appPrefs.themeAccentOnce() } catch (e: Throwable) { }
    // parseColor throws on an unknown format, and the catch ignores it; "#FF6600" parses.
    try { accentOnce?.takeIf(String::isNotBlank)?.let { setBrandAccent(Color(AndroidColor.parseColor(it))) } }
    catch (e: Throwable) { }
}
