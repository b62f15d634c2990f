package live.xproject.xplay.ui.sports

/**
 * Maps index i to the content type of items[i]; i must be in range.
 */
internal class EventItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
