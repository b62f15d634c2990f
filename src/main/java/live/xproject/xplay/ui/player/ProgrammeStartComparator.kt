/*
 * Sorts programmes in ascending order of their start value using compareValues.
 */
package live.xproject.xplay.ui.player

internal class ProgrammeStartComparator : Comparator<PlayerProgramme> { override fun compare(a: PlayerProgramme, b: PlayerProgramme): Int = compareValues(a.start, b.start) }
