package live.xproject.xplay.ui.live

object ChannelItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
