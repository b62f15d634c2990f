package live.xproject.xplay.ui.categories

/**
 * Gives null for every item, so all rows share one content type.
 */
internal object ItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
