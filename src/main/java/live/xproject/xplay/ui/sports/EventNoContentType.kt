package live.xproject.xplay.ui.sports

/**
 * Returns null for every event item, so all of them share one content type.
 */
internal object EventNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
