package live.xproject.xplay.ui.multiview

internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Null for every item lets the grid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
