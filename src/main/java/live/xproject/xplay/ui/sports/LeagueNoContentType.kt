/*
 * Content-type function that gives every league item a null type.
 */
package live.xproject.xplay.ui.sports

internal object LeagueNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
