package live.xproject.xplay.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.libraryStore by preferencesDataStore("xplay_library")

/** A favourite channel ("live"), movie ("vod") or series ("series"). */
@Serializable
data class FavItem(
    val type: String,
    val id: Int,
    val name: String,
    val icon: String? = null,
    val extra: String? = null,
    val tvArchive: Boolean = false,
    val subtitle: String? = null,
) {
    val title: String get() = name
    val poster: String? get() = icon
}

/** Where the user stopped in a movie or series episode. */
@Serializable
data class ContinueItem(
    val contentType: String?,
    val contentId: Int,
    val title: String,
    val poster: String? = null,
    val ext: String? = null,
    val episodeId: String? = null,
    val subtitle: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = 0L,
) {
    val type: String? get() = contentType
    val id: Int get() = contentId
}

/**
 * Favourites, continue watching and watched episodes. The writers return at once and save in the
 * background, so composables and dispose callbacks can call them.
 */
class LibraryStore(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    private val favSerializer = ListSerializer(FavItem.serializer())
    private val contSerializer = ListSerializer(ContinueItem.serializer())

    private object Keys {
        val FAVORITES = stringPreferencesKey("favorites")
        val CONTINUE = stringPreferencesKey("continue")
        val WATCHED = stringSetPreferencesKey("watched")
    }

    private fun <T> decode(serializer: KSerializer<List<T>>, raw: String?): List<T> =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    val favorites: Flow<List<FavItem>> = context.libraryStore.data.map { decode(favSerializer, it[Keys.FAVORITES]) }
    /** Newest first. */
    val continueWatching: Flow<List<ContinueItem>> = context.libraryStore.data.map {
        decode(contSerializer, it[Keys.CONTINUE]).sortedByDescending { c -> c.updatedAt }
    }
    /** Keys made by [episodeKey]. */
    val watched: Flow<Set<String>> = context.libraryStore.data.map { it[Keys.WATCHED].orEmpty() }

    /** Adds the item, or removes it when the same type and id is already a favourite. */
    fun toggleFavorite(item: FavItem): Job = scope.launch {
        context.libraryStore.edit { p ->
            val list = decode(favSerializer, p[Keys.FAVORITES])
            val has = list.any { it.type == item.type && it.id == item.id }
            p[Keys.FAVORITES] = json.encodeToString(favSerializer,
                if (has) list.filterNot { it.type == item.type && it.id == item.id } else list + item)
        }
    }

    /** Keeps one entry per movie or series, the latest position replacing the earlier one. */
    fun saveProgress(item: ContinueItem): Job = scope.launch {
        context.libraryStore.edit { p ->
            val rest = decode(contSerializer, p[Keys.CONTINUE])
                .filterNot { it.contentType == item.contentType && it.contentId == item.contentId }
            p[Keys.CONTINUE] = json.encodeToString(contSerializer, (listOf(item) + rest).take(MAX_CONTINUE))
        }
    }

    fun episodeKey(seriesId: Int, episodeId: String): String = "$seriesId:$episodeId"

    fun setWatched(key: String, watched: Boolean): Job = scope.launch {
        context.libraryStore.edit { p ->
            val set = p[Keys.WATCHED].orEmpty()
            p[Keys.WATCHED] = if (watched) set + key else set - key
        }
    }

    fun markWatched(seriesId: Int, episodeId: String): Job = setWatched(episodeKey(seriesId, episodeId), true)

    /** [isWatched] is the state shown now; the episode takes the other one. */
    fun toggleWatched(seriesId: Int, episodeId: String, isWatched: Boolean): Job =
        setWatched(episodeKey(seriesId, episodeId), !isWatched)

    private companion object { const val MAX_CONTINUE = 30 }
}
