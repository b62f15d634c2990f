/*
 * Binds the search screen's callbacks to navigation: back pops the stack, play opens the fixed
 * player route, and movie or series results push detail routes built from the tapped id by Routes
 * helpers.
 */
package live.xproject.xplay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import live.xproject.xplay.ui.navigation.Routes
import live.xproject.xplay.ui.search.SearchScreen

/**
 * Search screen. Tapping a movie/series result routes into the VOD-detail / series-detail
 * nav entries.
 */
class SearchDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Each navigate call here pushes a new entry above search, so leaving player or a detail
        // screen lands back on search.
        SearchScreen(
            onBack = { nav.popBackStack() },
            onOpenPlayer = { nav.navigate("player") },
            onOpenVodDetail = { id -> nav.navigate(Routes.vodDetail(id)) },
            onOpenSeriesDetail = { id -> nav.navigate(Routes.seriesDetail(id)) }
        )
    }
}
