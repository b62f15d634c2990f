package live.xproject.xplay.ui.multiview

/**
 * Gives every item a null key, so lazy lists key items by position.
 */
internal object ChannelItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
