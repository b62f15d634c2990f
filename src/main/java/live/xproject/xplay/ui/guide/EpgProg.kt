/*
 * Holds one programme's title and its start and stop times.
 */
package live.xproject.xplay.ui.guide

data class EpgProg(val title: String, val start: Long, val stop: Long)
