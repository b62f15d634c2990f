/*
 * Channel entry with number, name, stream id, optional logo and archive flag.
 */
package live.xproject.xplay.ui.player

data class ZapChannel(val num: Int, val name: String, val streamId: Int, val logo: String? = null, val hasArchive: Boolean = false)
