/*
 * Empties Coil's disk cache, then deletes the cache directory, returning whether deletion fully
 * succeeded.
 */
package live.xproject.xplay.ui.settings

import android.content.Context

import coil.ImageLoader

internal fun clearDiskCache(loader: ImageLoader, context: Context): Boolean {
    loader.diskCache?.clear()
    return context.cacheDir.deleteRecursively()
}
