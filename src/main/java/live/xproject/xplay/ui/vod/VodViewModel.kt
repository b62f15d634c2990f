/*
 * Keeps the state of a video-on-demand catalog screen in one StateFlow that the UI observes. load
 * fetches the filtered categories, picks one and fetches its streams, while a separate coroutine
 * builds the recent strip. init runs load once, then again silently on refresh-bus ticks and on
 * hide/pin edits. selectCategory and the query and sort setters change the same state. Every write
 * goes through update, so each coroutine copies from the latest value instead of an older
 * snapshot.
 */
package live.xproject.xplay.ui.vod

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.CatalogSync
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator

class VodViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Uses the application context, so messages can be built without holding an Activity.
     */
    private fun str(id: Int) = getApplication<Application>().getString(id)

    private val repo = ServiceLocator.xtream
    private val _state = MutableStateFlow(VodState())
    val state: StateFlow<VodState> = _state.asStateFlow()

    init {
        load()
        // Reload silently whenever the refresh bus ticks past the value seen at start.
        viewModelScope.launch {
            // Collecting a StateFlow first re-emits its current value, whose n equals lastSeen, so
            // the initial load is not run twice.
            var lastSeen = RefreshBus.tick.value.count
            RefreshBus.tick.collect { t -> if (t.count > lastSeen) { lastSeen = t.count; load(silent = true) } }
        }
        // Hide/pin edits reload the rail; the initial combined value is skipped.
        viewModelScope.launch {
            val prefs = ServiceLocator.categoryPrefs
            combine(prefs.hidden("vod"), prefs.pinned("vod")) { hidden, pinned -> hidden to pinned }
                .distinctUntilChanged()
                .drop(1)
                .collectLatest { load(silent = true) }
        }
    }

    fun load(silent: Boolean = false) {
        // A silent refresh leaves the current loading and error values as they are.
        _state.update { it.copy(loading = if (silent) it.loading else true,
                                error = if (silent) it.error else null) }
        viewModelScope.launch {
            runCatching {
                val kids = ServiceLocator.profiles.isActiveKids()
                val adultOn = ServiceLocator.appPrefs.adultAllowedOnce()
                val cfg = ServiceLocator.categoryPrefs
                val cats = ContentFilter.categories(
                    withContext(Dispatchers.IO) { repo.vodCategories() }, kids, adultOn,
                    cfg.hiddenOnce("vod"), cfg.pinnedOnce("vod"))
                // Keep the current category on a silent refresh if it still exists; else first.
                val old = _state.value.selectedCategory
                // A silent refresh keeps "12" only if "12" is still among the filtered categories.
                // A normal load, or a category that was removed, falls back to the first one. If
                // there are no categories, sel is null and is passed to vodStreams as is.
                val sel = if (silent && old != null && cats.any { it.categoryId == old }) old else cats.firstOrNull()?.categoryId
                // distinctBy keeps the first stream for each streamId and drops later duplicates.
                val items = withContext(Dispatchers.IO) { repo.vodStreams(sel) }.distinctBy { it.streamId }
                _state.update { it.copy(loading = false, categories = cats, selectedCategory = sel, items = items, error = null) }
                // Reached only after categories and items are both stored.
                CatalogSync.markLoaded()
            }.onFailure {
                // A failed silent refresh keeps an existing list and only stops loading.
                val hold = silent && _state.value.items.isNotEmpty()
                _state.update { it.copy(loading = false, error = if (hold) null else str(R.string.error_vod)) }
                // The guard replaces the message only while an error is still shown, so a success
                // that lands in between is not overwritten.
                if (!hold) AccountState.messageFor(repo, R.string.error_vod).let { msg ->
                    _state.update { if (it.error != null) it.copy(error = str(msg)) else it }
                }
            }
        }
        // Recent strip: newest first, adult titles dropped unless allowed.
        viewModelScope.launch {
            runCatching {
                val sel = _state.value.selectedCategory
                val kids = ServiceLocator.profiles.isActiveKids()
                // A kids profile never allows adult titles, whatever the preference says.
                val adultOn = !kids && ServiceLocator.appPrefs.adultAllowedOnce()
                withContext(Dispatchers.IO) { repo.vodStreams(sel) }
                    .let { if (kids || !adultOn) it.filterNot { s -> ContentFilter.isAdult(s.name) } else it }
                    .sortedByDescending { it.added?.toLongOrNull() ?: it.streamId.toLong() }
                    .distinctBy { it.streamId }.take(20)
            }.onSuccess { list -> _state.update { it.copy(recent = list) } }
        }
    }

    fun selectCategory(id: String) {
        // Reselecting the current category returns without fetching again.
        if (id == _state.value.selectedCategory) return
        _state.update { it.copy(selectedCategory = id, loading = true, error = null) }
        viewModelScope.launch {
            // A fetch that ends after another category was selected leaves that category's state.
            runCatching { withContext(Dispatchers.IO) { repo.vodStreams(id) }.distinctBy { it.streamId } }
                .onSuccess { list -> _state.update { if (it.selectedCategory != id) it else it.copy(loading = false, items = list) } }
                .onFailure {
                    if (_state.value.selectedCategory != id) return@onFailure
                    _state.update { it.copy(loading = false, error = str(R.string.error_vod)) }
                    AccountState.messageFor(repo, R.string.error_vod).let { msg ->
                        _state.update { if (it.error != null) it.copy(error = str(msg)) else it }
                    }
                }
        }
    }

    /**
     * Both setters only store the value. items is not refiltered or reordered here.
     */
    fun onQuery(q: String) { _state.update { it.copy(query = q) } }
    fun setSort(s: String) { _state.update { it.copy(sort = s) } }
}
