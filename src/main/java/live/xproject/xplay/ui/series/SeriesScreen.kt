/*
 * Draws the Series tab from SeriesViewModel's state flow: a category chip row, a name filter, a
 * sort chip row, and a body. The body is a spinner, an error, an empty message or the cover grid.
 * Category and sort taps go straight to the view model. The name filter is kept in this composable
 * and applied to state.sorted on every recomposition, so it never reaches the repository. Tapping
 * a cover hands its seriesId to onOpenSeries.
 */
package live.xproject.xplay.ui.series

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import live.xproject.xplay.R
import live.xproject.xplay.ui.components.CategoryChips
import live.xproject.xplay.ui.components.EmptyState
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.search.QueryField
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.vod.sortChoices

/** The Series tab: category chips, a name filter, the sort choices and the cover grid. */
@Composable
fun SeriesScreen(onOpenSeries: (Int) -> Unit) {
    // viewModel() returns the instance scoped to the current owner, so the one created on first
    // composition, and the load its init starts, is reused across recompositions.
    val vm: SeriesViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed filter across configuration changes; the view model never
    // sees it.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query keeps every series; otherwise the trimmed query is matched anywhere in the
    // name, ignoring case, so " lost " keeps "The Lost Room".
    val items = state.sorted.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
    val error = state.error
    Column(Modifier.fillMaxSize()) {
        CategoryChips(state.categories, state.selectedCategory, vm::selectCategory, Modifier.padding(vertical = 6.dp))
        QueryField(query, { query = it }, stringResource(R.string.series_search_hint), Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        // The same chip component, fed sortChoices(), switches the sort key through setSort.
        CategoryChips(sortChoices(), state.sort, vm::setSort, Modifier.padding(vertical = 6.dp))
        Box(Modifier.fillMaxSize()) {
            when {
                state.loading -> LoadingState()
                // An error replaces the body only when nothing is left to show; retrying calls
                // load(), which fetches the categories again and reselects the first one.
                error != null && items.isEmpty() -> ErrorState(error) { vm.load() }
                // Also reached when series exist but none match the query.
                items.isEmpty() -> EmptyState(stringResource(R.string.series_empty_title), stringResource(R.string.vod_empty_msg))
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(112.dp),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Lazy grid keys must be unique; the view model loads each list with
                    // distinctBy on seriesId.
                    items(items, key = { it.seriesId }) { s ->
                        Column(Modifier.fillMaxWidth().tvFocusBorder(10).clickable { onOpenSeries(s.seriesId) }) {
                            // GridCells.Adaptive(112.dp) makes columns at least 112dp wide, and a
                            // 0.68 width-to-height ratio makes a 112dp poster about 165dp tall.
                            PosterImage(s.cover, Modifier.fillMaxWidth().aspectRatio(0.68f), 10)
                            Text(s.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                            // The genre line appears only when genre is neither null nor blank.
                            s.genre?.takeIf { it.isNotBlank() }?.let { Text(it, color = XMuted, fontSize = 11.sp, maxLines = 1) }
                        }
                    }
                }
            }
        }
    }
}
