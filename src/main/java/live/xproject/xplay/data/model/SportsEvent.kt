package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/** One fixture of the maker's sports schedule. */
@Serializable
data class SportsEvent(
    val id: String = "",
    val leagueId: String = "",
    val league: String = "",
    val sport: String = "",
    val home: String = "",
    val away: String = "",
    val homeBadge: String = "",
    val awayBadge: String = "",
    val homeScore: String = "",
    val awayScore: String = "",
    val live: Boolean = false,
    val status: String = "",
    val progress: String = "",
    val venue: String = "",
    val round: String = "",
    /** The day it is played on, yyyy-MM-dd. */
    val date: String = "",
    /** Kick-off, epoch seconds (0 when unknown). */
    val start: Long = 0,
    /** The TV channels that show it. */
    val channels: List<SportsChannel> = emptyList(),
)

@Serializable
data class SportsChannel(val name: String = "", val logo: String = "")
