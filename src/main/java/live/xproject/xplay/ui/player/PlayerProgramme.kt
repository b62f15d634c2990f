package live.xproject.xplay.ui.player

/**
 * Start and stop bound the programme's time span.
 */
internal data class PlayerProgramme(val title: String, val start: Long, val stop: Long)
