package live.xproject.xplay.core

import kotlinx.serialization.Serializable
import live.xproject.xplay.data.model.SportsEvent
import live.xproject.xplay.data.model.SportsLeague

/** The app maker's sports service: the leagues and the events of the days around today. */
object Sports {
    @Serializable
    data class Schedule(val leagues: List<SportsLeague> = emptyList(), val events: List<SportsEvent> = emptyList())

    suspend fun schedule(): Schedule = Maker.json.decodeFromString(Schedule.serializer(), Maker.get("sports"))
}
