/*
 * Keeps one GuideState flow for a live-TV guide. On creation it fetches the categories and the
 * first category's channels on the IO dispatcher. Selecting a category replaces the channel list.
 * Programme rows for each channel are fetched on demand and merged into an epg map keyed by stream
 * id. The requested set is shared: ensureEpg uses it to skip repeat fetches, and selectCategory
 * clears it along with the map. Category and channel failures set a localized error string instead
 * of throwing.
 */
package live.xproject.xplay.ui.guide

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.live.decodeBase64

/** Loads live categories and the channels of the selected category, and lazily
 *  fetches short-EPG rows per channel on request. */
class EpgGuideViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: XtreamRepository = ServiceLocator.xtream
    private fun str(id: Int) = getApplication<Application>().getString(id)
    private val _state = MutableStateFlow(GuideState())
    val state: StateFlow<GuideState> = _state.asStateFlow()
    /**
     * Stream ids whose EPG fetch has started. add returns false for a repeat, so each id is
     * fetched once until the next category change.
     */
    private val requested = HashSet<Int>()

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val cats = withContext(Dispatchers.IO) { repo.liveCategories() }
                // With no categories, first is null and liveStreams is called with null.
                val first = cats.firstOrNull()?.categoryId
                val channels = withContext(Dispatchers.IO) { repo.liveStreams(first) }
                _state.update { it.copy(categories = cats, selectedCategory = first, channels = channels, loading = false) }
            }.onFailure { e -> _state.update { it.copy(loading = false, error = str(R.string.error_live)) } }
        }
    }

    fun selectCategory(id: String) {
        // Reselecting the current category changes nothing, so the loaded channels and programmes
        // stay.
        if (id == _state.value.selectedCategory) return
        // Clearing this lets programmes be fetched again after the epg map is emptied below.
        requested.clear()
        _state.update { it.copy(selectedCategory = id, epg = emptyMap(), loading = true, error = null) }
        viewModelScope.launch {
            // A fetch that ends after another category was selected leaves that category's state.
            runCatching { withContext(Dispatchers.IO) { repo.liveStreams(id) } }
                .onSuccess { list -> _state.update { if (it.selectedCategory != id) it else it.copy(channels = list, loading = false) } }
                .onFailure { e -> _state.update { if (it.selectedCategory != id) it else it.copy(loading = false, error = str(R.string.error_live)) } }
        }
    }

    fun ensureEpg(streamId: Int) {
        if (!requested.add(streamId)) return
        viewModelScope.launch {
            // A failed fetch becomes an empty list that is still stored, so the channel counts as
            // loaded and is not retried.
            val progs = runCatching {
                withContext(Dispatchers.IO) { repo.shortEpg(streamId) }
                    .mapNotNull { p ->
                        val s = p.startTimestamp?.toLongOrNull() ?: return@mapNotNull null
                        // Rows whose start or stop is missing or not numeric are dropped. For
                        // example, a stopTimestamp of "abc" gives null.
                        val e = p.stopTimestamp?.toLongOrNull() ?: return@mapNotNull null
                        EpgProg(decodeBase64(p.title), s, e)
                    }.sortedBy { it.start }
            }.getOrDefault(emptyList())
            // Adds or replaces only this stream's entry and keeps the others.
            _state.update { it.copy(epg = it.epg + (streamId to progs)) }
        }
    }
}
