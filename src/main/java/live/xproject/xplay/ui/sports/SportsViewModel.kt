/*
 * Keeps the fetched schedule in a private field and derives each day's view from it in dayState.
 * Both load and selectDate go through dayState, so changing day always clears the league choice
 * and any open event. toggleExpand runs the channel search as a job held in channelsJob, and the
 * next toggle or day change cancels that job before it can write stale results. Matching is done
 * by shows, which compares channel names with the event's TV channels and teams.
 */
package live.xproject.xplay.ui.sports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.Sports
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SportsEvent

/**
 * Loads the maker's schedule once and shows one day of it: the date strip runs from yesterday
 * to five days ahead. Expanding an event looks for the portal's live channels that show it.
 */
class SportsViewModel(app: Application) : AndroidViewModel(app) {
    private fun str(id: Int) = getApplication<Application>().getString(id)
    private val _state = MutableStateFlow(SportsState())
    val state: StateFlow<SportsState> = _state.asStateFlow()
    /**
     * Replaced only by a successful load; dayState reads it, so a selectDate before then filters
     * this default Schedule.
     */
    private var schedule = Sports.Schedule()
    private var channelsJob: Job? = null

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { Sports.schedule() }
                .onSuccess { s ->
                    schedule = s
                    // Locale.US keeps the digits ASCII; an event is listed only when its date
                    // string equals one of these exactly.
                    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val now = System.currentTimeMillis()
                    // Offsets -1 to 5 give seven day strings, 86,400,000 ms apart: index 0 is
                    // yesterday, index 1 today and index 6 five days ahead.
                    val days = (-1..5).map { fmt.format(Date(now + it * 86_400_000L)) }
                    // A reload keeps the chosen day while it is still inside the window; otherwise
                    // it falls back to today.
                    val day = _state.value.selectedDate.takeIf { it in days } ?: days[1]
                    _state.update { dayState(it.copy(days = days, loading = false), day) }
                }
                .onFailure { _state.update { it.copy(loading = false, error = str(R.string.error_sports)) } }
        }
    }

    fun selectDate(d: String) { _state.update { dayState(it, d) } }

    /**
     * Only stores the league id, and null clears it; the event list is not rebuilt here.
     */
    fun selectLeague(id: String?) { _state.update { it.copy(selectedLeague = id) } }

    /** Opens the event (closing any other) and looks for its channels; a second tap closes it. */
    fun toggleExpand(id: String) {
        // Cancelling first stops an earlier search from writing its channels after this one.
        channelsJob?.cancel()
        val event = _state.value.events.firstOrNull { it.id == id }
        // An id not among the day's events, or a second tap on the open one, closes the open
        // event.
        if (event == null || _state.value.expandedId == id) {
            _state.update { it.copy(expandedId = null, expandedChannels = emptyList(), channelsLoading = false) }
            return
        }
        _state.update { it.copy(expandedId = id, expandedChannels = emptyList(), channelsLoading = true) }
        channelsJob = viewModelScope.launch {
            // Any failure of liveStreams yields no channels rather than an error, so the spinner
            // simply stops; the whole live list is fetched on each expand and then filtered by
            // shows.
            val found = runCatching { ServiceLocator.xtream.liveStreams() }.getOrDefault(emptyList()).filter { shows(it, event) }
            _state.update { it.copy(expandedChannels = found, channelsLoading = false) }
        }
    }

    /** A portal channel shows the event when its name holds one of its TV channels or teams. */
    private fun shows(ch: LiveStream, e: SportsEvent): Boolean =
        (e.channels.map { it.name } + e.home + e.away).any { it.isNotBlank() && ch.name.contains(it.trim(), ignoreCase = true) }

    private fun dayState(s: SportsState, day: String): SportsState {
        channelsJob?.cancel()
        // Only events whose date string equals day are kept, ordered by start.
        val events = schedule.events.filter { it.date == day }.sortedBy { it.start }
        // Leagues with no event on that day are dropped, and the league choice and open event are
        // reset.
        return s.copy(
            selectedDate = day, events = events, selectedLeague = null,
            leagues = schedule.leagues.filter { l -> events.any { it.leagueId == l.id } },
            expandedId = null, expandedChannels = emptyList(), channelsLoading = false,
        )
    }
}
