package live.xproject.xplay.ui.multiview

/**
 * Gives every channel row the same null content type.
 */
internal object ChannelItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
