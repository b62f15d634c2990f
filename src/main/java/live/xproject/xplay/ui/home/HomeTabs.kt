package live.xproject.xplay.ui.home

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.BrandCache
import live.xproject.xplay.core.CatalogSync
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.RemoteConfig
import live.xproject.xplay.data.prefs.AppPrefs
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.setBrandAccent

/** Home's tabs, in the order they are shown. */
enum class Tab(@StringRes val labelRes: Int, val icon: ImageVector) {
    LIVE(R.string.tab_live, Icons.Rounded.LiveTv),
    VOD(R.string.tab_movies, Icons.Rounded.Movie),
    SERIES(R.string.tab_series, Icons.Rounded.VideoLibrary),
    MYLIST(R.string.tab_mylist, Icons.Rounded.Bookmarks),
    SETTINGS(R.string.tab_settings, Icons.Rounded.Settings),
}

/**
 * Pulls fresh branding from the app maker's config and lays the user's stored accent over it, at
 * start and behind the refresh button; the catalogue screens reload through RefreshBus. Each step
 * catches on its own, so one failure never blocks the other. Returns the config, or null when it
 * could not be loaded.
 */
suspend fun refreshSources(appPrefs: AppPrefs): RemoteConfig? {
    val cfg = runCatching { ServiceLocator.config.load() }.getOrNull()
    // Only a branded config replaces the live brand and the cache; otherwise the brand applied
    // in onCreate stays.
    runCatching {
        cfg?.takeIf(BrandCache::isBranded)?.let { BrandState.apply(it); BrandCache.save(ServiceLocator.app, it) }
    }
    // A blank or unparsable accent is ignored: parseColor throws on an unknown format.
    runCatching {
        appPrefs.themeAccentOnce()?.takeIf(String::isNotBlank)?.let { setBrandAccent(Color(android.graphics.Color.parseColor(it))) }
    }
    return cfg
}

/**
 * When the app comes back to the foreground with a signed-in line whose catalogue is older than
 * the refresh interval, the catalogue screens are told to reload.
 */
@Composable
fun CatalogRefresher() {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_START || ServiceLocator.xtream.currentUsername.isBlank()) return@LifecycleEventObserver
            CoroutineScope(Dispatchers.IO).launch {
                val hours = ServiceLocator.appPrefs.refreshHoursOnce().coerceAtLeast(1)
                val loaded = CatalogSync.lastLoadedMs
                if (loaded > 0 && System.currentTimeMillis() - loaded >= hours * 3_600_000L) RefreshBus.bump()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
