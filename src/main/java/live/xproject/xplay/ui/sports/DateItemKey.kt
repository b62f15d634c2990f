/*
 * Maps a list index to the key of the item at that index.
 */
package live.xproject.xplay.ui.sports

internal class DateItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
