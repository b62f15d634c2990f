package live.xproject.xplay.ui.sports

/**
 * Turns the event key function into an index lookup; i must be in range.
 */
internal class EventItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
