/*
 * Keeps Compose route state in step with the media router: add, remove, change, select and
 * unselect events each call refreshCastRoutes with the same stored router, selector and two state
 * holders.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

internal class CastRouteCallback(
    private val router: MediaRouter,
    private val selector: MediaRouteSelector,
    private val routes: MutableState<List<MediaRouter.RouteInfo>>,
    private val selectedId: MutableState<String>,
) : MediaRouter.Callback() {
    /**
     * The router and route passed to each callback are ignored, so every event rebuilds the whole
     * route list rather than patching one entry.
     */
    override fun onRouteAdded(m: MediaRouter, r: MediaRouter.RouteInfo) = refreshCastRoutes(router, selector, routes, selectedId)
    override fun onRouteRemoved(m: MediaRouter, r: MediaRouter.RouteInfo) = refreshCastRoutes(router, selector, routes, selectedId)
    override fun onRouteChanged(m: MediaRouter, r: MediaRouter.RouteInfo) = refreshCastRoutes(router, selector, routes, selectedId)
    override fun onRouteSelected(m: MediaRouter, r: MediaRouter.RouteInfo) = refreshCastRoutes(router, selector, routes, selectedId)
    override fun onRouteUnselected(m: MediaRouter, r: MediaRouter.RouteInfo) = refreshCastRoutes(router, selector, routes, selectedId)
}
