package live.xproject.xplay.ui.live

/**
 * Ignores its argument and always returns null.
 */
object CategoryItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
