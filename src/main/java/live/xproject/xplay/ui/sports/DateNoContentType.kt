/*
 * Content-type function that gives every date item a null type.
 */
package live.xproject.xplay.ui.sports

internal object DateNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
