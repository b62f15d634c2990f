package live.xproject.xplay.ui.categories

/**
 * Gives null for every item, a key function that supplies no key.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
