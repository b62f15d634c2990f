package live.xproject.xplay.core

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * The app's media store for downloaded items: one SimpleCache in app storage, keyed by the
 * stream URL. A download written through [cacheDataSourceFactory] (e.g. with media3's CacheWriter)
 * is what the player later reads for an offline item with the same URL.
 */
object DownloadUtil {
    @Volatile private var cache: SimpleCache? = null

    /** Folder of the cache; nothing is evicted, downloads stay until removed. */
    fun cacheDir(context: Context): File = File(context.applicationContext.filesDir, "downloads")

    @Synchronized
    fun cache(context: Context): SimpleCache = cache ?: SimpleCache(
        cacheDir(context), NoOpCacheEvictor(), StandaloneDatabaseProvider(context.applicationContext),
    ).also { cache = it }

    /** Reads from the cache first; what is not there comes from the URL (http or file) and is kept. */
    fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(
                DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setUserAgent("XPlay")),
            )
}
