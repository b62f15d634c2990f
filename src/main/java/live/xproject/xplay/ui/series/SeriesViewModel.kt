/*
 * Holds the Series tab's state in a private MutableStateFlow exposed read-only, and starts a load
 * from init. load fetches the series categories on the IO dispatcher and passes them through
 * ContentFilter.categories with the kids-profile, adult-allowed, hidden and pinned settings for
 * "series". It then picks the first result and loads its series, while selectCategory reloads the
 * series of one category. Either failure goes to fail, which stores a message chosen by
 * AccountState.
 */
package live.xproject.xplay.ui.series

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
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ServiceLocator

/** The Series tab's state: the filtered categories, the selected one's series, the sort. */
class SeriesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ServiceLocator.xtream
    private val _state = MutableStateFlow(SeriesListState())
    val state: StateFlow<SeriesListState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Clearing error here keeps an old message from showing beside the spinner.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val cfg = ServiceLocator.categoryPrefs
                val cats = ContentFilter.categories(
                    withContext(Dispatchers.IO) { repo.seriesCategories() }, ServiceLocator.profiles.isActiveKids(),
                    ServiceLocator.appPrefs.adultAllowedOnce(), cfg.hiddenOnce("series"), cfg.pinnedOnce("series"))
                // With no categories left, sel is null, and that null is both passed to
                // repo.series and stored as the selection.
                val sel = cats.firstOrNull()?.categoryId
                // distinctBy keeps the first series of each seriesId, which the grid's item keys
                // depend on.
                val items = withContext(Dispatchers.IO) { repo.series(sel) }.distinctBy { it.seriesId }
                _state.update { it.copy(loading = false, categories = cats, selectedCategory = sel, items = items) }
            }.onFailure { fail() }
        }
    }

    fun selectCategory(id: String) {
        // Tapping the selected chip again does not reload.
        if (id == _state.value.selectedCategory) return
        // The selection changes before the fetch so the chip highlights at once; the old items
        // stay in state until the new list arrives.
        _state.update { it.copy(selectedCategory = id, loading = true, error = null) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repo.series(id) }.distinctBy { it.seriesId } }
                .onSuccess { list -> _state.update { it.copy(loading = false, items = list) } }
                .onFailure { fail() }
        }
    }

    /**
     * Only the sort key changes; no fetch is made.
     */
    fun setSort(s: String) { _state.update { it.copy(sort = s) } }

    /** The account's state explains a failure when it is the cause (expired, banned …). */
    private suspend fun fail() {
        // messageFor is given the repository and R.string.error_series and returns a string
        // resource id, which is resolved through the application context.
        val msg = AccountState.messageFor(repo, R.string.error_series)
        _state.update { it.copy(loading = false, error = getApplication<Application>().getString(msg)) }
    }
}
