package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SportsLeague(val id: String = "", val name: String = "", val badge: String = "")
