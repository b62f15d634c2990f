package live.xproject.xplay.ui.sports

/**
 * Returns null for every group item, so all of them share one content type.
 */
internal object GroupNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
