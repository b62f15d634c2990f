package live.xproject.xplay.ui.multiview

internal object ItemNoContentType : (Any?) -> Any? {
    /**
     * Null for every item gives all tiles the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
