/*
 * Draws the Movies tab from VodViewModel's state. Two chip rows and a query field feed the view
 * model, and the body below shows loading, an error, an empty notice or a poster grid. Filtering
 * and sorting happen in VodState.visible, not here. A grid poster only passes its stream id to
 * onOpenMovie. A poster in the recent row instead builds a PlayItem into Playback.current and
 * calls onPlayRecent, resuming from a saved position when one exists.
 */
package live.xproject.xplay.ui.vod

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.VodStream
import live.xproject.xplay.ui.components.CategoryChips
import live.xproject.xplay.ui.components.EmptyState
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.search.QueryField
import live.xproject.xplay.ui.theme.XMuted

/** The Movies tab: category chips, a name filter, the sort choices, the recent row and the poster grid. */
@Composable
fun VodScreen(onOpenMovie: (Int) -> Unit, onPlayRecent: () -> Unit) {
    val vm: VodViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // Collected with an empty list as the initial value. Until the library emits, every recent
    // play starts at position 0.
    val cont by ServiceLocator.library.continueWatching.collectAsStateWithLifecycle(emptyList())
    val items = state.visible
    val error = state.error
    Column(Modifier.fillMaxSize()) {
        CategoryChips(state.categories, state.selectedCategory, vm::selectCategory, Modifier.padding(vertical = 6.dp))
        QueryField(state.query, vm::onQuery, stringResource(R.string.vod_search_hint), Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        // The sort options reuse the chip component: each choice is a Category whose id is a sort
        // key, shown as selected when it equals state.sort.
        CategoryChips(sortChoices(), state.sort, vm::setSort, Modifier.padding(vertical = 6.dp))
        Box(Modifier.fillMaxSize()) {
            // Order matters. Loading wins over everything, and an error replaces the screen only
            // when nothing is visible; with items on screen the error is not shown. A query that
            // matches nothing also lands on the empty state, because items is already filtered.
            when {
                state.loading -> LoadingState()
                error != null && items.isEmpty() -> ErrorState(error) { vm.load() }
                items.isEmpty() -> EmptyState(stringResource(R.string.vod_empty_title), stringResource(R.string.vod_empty_msg))
                else -> LazyVerticalGrid(
                    GridCells.Adaptive(112.dp),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The recent row plays at once, from the position saved in continue watching.
                    if (state.recent.isNotEmpty() && state.query.isBlank()) item(span = { GridItemSpan(maxLineSpan) }) {
                        // The row spans the whole grid width and is hidden while a query is typed,
                        // so results start at the top.
                        Column {
                            Text(stringResource(R.string.recent), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Stream ids must be unique within recent, since lazy layouts
                                // reject duplicate keys.
                                items(state.recent, key = { it.streamId }) { m ->
                                    PosterCard(m, Modifier.width(100.dp)) {
                                        // Only a vod entry with the same id counts. For example, a
                                        // non-vod entry that also has id 42 is skipped, and no
                                        // match gives 0L, which plays from the start.
                                        val resume = cont.firstOrNull { it.type == "vod" && it.id == m.streamId }?.positionMs ?: 0L
                                        // The item is stored before onPlayRecent runs; the
                                        // callback itself carries no item.
                                        Playback.current = PlayItem(
                                            m.name, ServiceLocator.xtream.vodUrl(m.streamId, m.containerExtension), isLive = false,
                                            streamId = m.streamId, contentType = "vod", contentId = m.streamId,
                                            poster = m.streamIcon, ext = m.containerExtension, startPositionMs = resume,
                                        )
                                        onPlayRecent()
                                    }
                                }
                            }
                        }
                    }
                    // Grid posters never play directly; they only hand over the stream id.
                    items(items, key = { it.streamId }) { m -> PosterCard(m, Modifier.fillMaxWidth()) { onOpenMovie(m.streamId) } }
                }
            }
        }
    }
}

/** The sort choices, as chips: their ids are the values [VodState.sort] knows. */
@Composable
internal fun sortChoices(): List<Category> = listOf(
    Category("default", stringResource(R.string.vod_sort_default)),
    Category("az", stringResource(R.string.vod_sort_az)),
    Category("recent", stringResource(R.string.vod_sort_recent)),
    Category("rating", stringResource(R.string.vod_sort_rating)),
)

/**
 * Shared by both rows. The caller's modifier sets the width (100 dp in the recent row, the full
 * cell in the grid), and the image keeps a 0.68 width-to-height ratio. The name is cut to one line
 * with an ellipsis, and the rating line appears only for a non-null, non-blank rating.
 */
@Composable
private fun PosterCard(m: VodStream, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.tvFocusBorder(10).clickable(onClick = onClick)) {
        PosterImage(m.streamIcon, Modifier.fillMaxWidth().aspectRatio(0.68f), 10)
        Text(m.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        m.rating?.takeIf { it.isNotBlank() }?.let { Text("★ $it", color = XMuted, fontSize = 11.sp) }
    }
}
