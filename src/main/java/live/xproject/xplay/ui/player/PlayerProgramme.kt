package live.xproject.xplay.ui.player

/**
 * Visible only in this file; start and stop bound the programme's time span.
 */
private data class PlayerProgramme(val title: String, val start: Long, val stop: Long)
