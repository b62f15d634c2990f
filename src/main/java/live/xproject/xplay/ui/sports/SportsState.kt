/*
 * Holds the immutable state of the sports screen, with filtered and liveCount recomputed from
 * events on every read, so a copy always agrees with its fields.
 */
package live.xproject.xplay.ui.sports

import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SportsEvent
import live.xproject.xplay.data.model.SportsLeague

data class SportsState(
    val days: List<String> = emptyList(),
    val selectedDate: String = "",
    val leagues: List<SportsLeague> = emptyList(),
    val selectedLeague: String? = null,
    val events: List<SportsEvent> = emptyList(),
    val expandedId: String? = null,
    val expandedChannels: List<LiveStream> = emptyList(),
    val channelsLoading: Boolean = false,
    val premium: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null
) {
    /**
     * A null selectedLeague keeps all events; otherwise only events whose leagueId equals it
     * remain.
     */
    val filtered: List<SportsEvent> get() = if (selectedLeague == null) events else events.filter { it.leagueId == selectedLeague }
    /**
     * Counts over all events, not filtered, so the league selection does not change it.
     */
    val liveCount: Int get() = events.count { it.live }
}
