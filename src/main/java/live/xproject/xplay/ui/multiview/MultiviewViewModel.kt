/*
 * Loads the live stream list once, off the main thread, into a state flow that the picker
 * collects, and keeps the search text in the same state, so callers should call ensureLoaded
 * before relying on channels.
 */
package live.xproject.xplay.ui.multiview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.core.ServiceLocator

/** Loads the channel list the picker uses. */
class MultiviewViewModel : ViewModel() {
    private val repo = ServiceLocator.xtream

    private val _state = MutableStateFlow(MvPickerState())
    val state: StateFlow<MvPickerState> = _state.asStateFlow()

    fun ensureLoaded() {
        // A second call while a load is running returns here. After a failure, loading is false
        // and channels are empty, so later calls also return without loading again.
        if (_state.value.channels.isNotEmpty() || !_state.value.loading) return
        viewModelScope.launch {
            // An exception from the repository is caught here and only clears loading.
            runCatching { withContext(Dispatchers.IO) { repo.liveStreams(null) } }
                .onSuccess { list -> _state.update { it.copy(channels = list, loading = false) } }
                .onFailure { _state.update { s -> s.copy(loading = false) } }
        }
    }

    fun onQuery(q: String) = _state.update { it.copy(query = q) }
}
