package live.xproject.xplay.ui.live

/**
 * Ignores its argument and always returns null.
 */
object CategoryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
