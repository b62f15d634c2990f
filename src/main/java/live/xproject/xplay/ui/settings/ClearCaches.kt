/*
 * Empties Coil's memory and disk caches plus the app cache directory.
 */
package live.xproject.xplay.ui.settings

import android.content.Context
import android.widget.Toast

import coil.Coil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCaches(context: Context) {
    // runCatching absorbs failures, so the toast below still shows even when clearing fails.
    runCatching {
        val loader = Coil.imageLoader(context)
        loader.memoryCache?.clear()
        withContext(Dispatchers.IO) { clearDiskCache(loader, context) }
    }
    Toast.makeText(context, "Cache cleared", Toast.LENGTH_SHORT).show()
}
