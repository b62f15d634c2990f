/*
 * Gives every channel row the same null content type.
 */
package live.xproject.xplay.ui.live

object ChannelItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
