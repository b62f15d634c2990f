/*
 * Draws the Live tab. LiveScreen collects LiveViewModel's state and the library's favourites with
 * the lifecycle, then builds the category rail and the channel pane as lambdas. It lays them side
 * by side on a TV and stacked on a phone. The rail and the channel list get their keys, content
 * types and item bodies from helper objects built over the same lists. CategoryRailItem and
 * ChannelRow take a Composer and a changed mask and run their composable body through a cast to a
 * two-argument function. So they have to be called during composition with the current composer. A
 * 30-second ticker moves nowSec, which the rows read for their progress bars.
 */
package live.xproject.xplay.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.components.EmptyState
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/** The Live tab: the category rail, a search field, the multiview and guide buttons and the channel list. */
@Suppress("UNCHECKED_CAST")
@Composable
fun LiveScreen(
    onOpenPlayer: () -> Unit,
    onOpenCatchup: (Int, String) -> Unit,
    onOpenMultiview: () -> Unit,
    onOpenGuide: () -> Unit,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the state
    // outlives recomposition and configuration changes.
    val vm: LiveViewModel = viewModel()
    // The state is collected only while the lifecycle is at least started.
    val state = vm.state.collectAsStateWithLifecycle()
    // The library holds the favourites and is handed to every row.
    val library = ServiceLocator.library
    // Favourites start as an empty list until the flow first emits, so every star starts unfilled.
    val favs = library.favorites.collectAsStateWithLifecycle(initialValue = emptyList())
    // The clock the rows' progress bars read, moved on every half minute.
    val nowSec = remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // The loop lasts while the screen is composed and is cancelled when it leaves. The first tick
    // comes 30 seconds after the initial value.
    LaunchedEffect(Unit) {
        while (true) { delay(30_000); nowSec.value = System.currentTimeMillis() / 1000 }
    }
    // Reading the value here makes LiveScreen recompose on every state change.
    val s = state.value

    // The rail's items come from the state's categories.
    val cats = s.categories
    // One item builder serves both the vertical TV rail and the horizontal phone rail. The key
    // cast to (Int) -> Any is unchecked.
    val railItems: LazyListScope.() -> Unit = {
        items(
            cats.size,
            key = CategoryItemsKey({ it.categoryId }, cats) as (Int) -> Any,
            contentType = CategoryItemsContentType(CategoryItemsNoContentType, cats),
            itemContent = CategoryItemContent(cats, vm, state) as @Composable LazyItemScope.(Int) -> Unit,
        )
    }
    // The pane takes its modifier from the caller, which gives it weight in either layout.
    val channelsPane: @Composable (Modifier) -> Unit = { modifier ->
        Column(modifier) {
            // The search row: the field takes the free width, and the two buttons follow it, 8 dp
            // apart.
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each change in the text goes to onQuery. The list below shows filteredChannels,
                // not the full channel list.
                OutlinedTextField(
                    value = s.query,
                    onValueChange = vm::onQuery,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.live_search_hint), color = XMuted) },
                    leadingIcon = { Icon(Icons.Rounded.Search, null, tint = XMuted) },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        focusedContainerColor = XSurface, unfocusedContainerColor = XSurface,
                        focusedBorderColor = XBlue, unfocusedBorderColor = XSurface,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // Opens the multiview screen.
                HeaderButton(Icons.Rounded.GridView, stringResource(R.string.live_multiview), onOpenMultiview)
                Spacer(Modifier.width(8.dp))
                // Opens the guide.
                HeaderButton(Icons.Rounded.DateRange, stringResource(R.string.guide_title), onOpenGuide)
            }
            val channels = s.filteredChannels
            val error = s.error
            // Loading comes before error, and error before empty, so an error stays hidden while
            // loading is true.
            when {
                s.loading -> LoadingState()
                // Retry reloads through load().
                error != null -> ErrorState(error) { vm.load() }
                // Shown whenever the filtered list is empty, including when the search matches
                // nothing.
                channels.isEmpty() -> EmptyState(stringResource(R.string.live_empty_title), stringResource(R.string.live_empty_msg))
                else -> LazyColumn(
                    contentPadding = PaddingValues(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Rows are keyed by streamId, so a stream id repeated in one list makes the
                    // lazy column throw.
                    items(
                        channels.size,
                        key = ChannelItemsKey({ it.streamId }, channels) as (Int) -> Any,
                        contentType = ChannelItemsContentType(ChannelItemsNoContentType, channels),
                        itemContent = ChannelItemContent(
                            channels, vm, library, onOpenCatchup, state, onOpenPlayer, favs, nowSec,
                        ) as @Composable LazyItemScope.(Int) -> Unit,
                    )
                }
            }
        }
    }

    // The rail stands at the side on a TV and runs across the top on a phone.
    if (isTv()) {
        // On a TV the rail is a 210 dp column, and the pane takes the rest of the width.
        Row(Modifier.fillMaxSize().background(XBg)) {
            LazyColumn(
                Modifier.width(210.dp).fillMaxHeight(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = railItems,
            )
            channelsPane(Modifier.weight(1f).fillMaxHeight().padding(end = 8.dp))
        }
    } else {
        // On a phone the rail runs across the top, and the pane's weight gives it all the
        // remaining height.
        Column(Modifier.fillMaxSize().background(XBg)) {
            LazyRow(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                content = railItems,
            )
            channelsPane(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp))
        }
    }
}

/**
 * A square icon button for the search row.
 */
@Composable
private fun HeaderButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The button is 52 dp on a TV and 46 dp elsewhere. The label is used only as the icon's
    // content description.
    Box(
        Modifier.size(if (isTv()) 52.dp else 46.dp).clip(RoundedCornerShape(12.dp)).background(XSurface)
            .tvFocusBorder(12).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, tint = XBlue, modifier = Modifier.size(24.dp)) }
}

/** One section of the category rail, filled with the accent while it is the selected one. */
fun CategoryRailItem(cat: Category, active: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    // The body is written as a composable lambda and then run with the composer and changed mask
    // passed in.
    val content: @Composable () -> Unit = {
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (active) XBlue else XSurface)
                .tvFocusBorder(12).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
        ) {
            // Long names wrap to two lines and end in an ellipsis.
            Text(
                cat.name, color = if (active) Color.White else XMuted, fontSize = 13.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The unchecked cast runs the lambda as a two-argument function. A composer other than the
    // current one breaks composition.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

/**
 * One channel: number, logo, name and what is on now with its progress, a catch-up button for
 * archive channels and the favourite star. The row asks for its EPG when it first shows.
 */
fun ChannelRow(
    ch: LiveStream,
    isFav: Boolean,
    catchup: Boolean,
    on: NowOn?,
    now: Long,
    onRequestEpg: () -> Unit,
    onToggleFav: () -> Unit,
    onCatchup: (() -> Unit)?,
    onPlay: () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Keyed on streamId, the EPG request runs when the row enters composition. It runs again when
    // the row is shown for a different channel, or when it scrolls back into view after leaving.
    val content: @Composable () -> Unit = {
        LaunchedEffect(ch.streamId) { onRequestEpg() }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface).tvFocusBorder(12)
                .clickable(onClick = onPlay).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Channels numbered 0 or less show no number, and they also lose the 28 dp number
            // column.
            if (ch.num > 0) {
                Text("${ch.num}", color = XMuted, fontSize = 12.sp, modifier = Modifier.width(28.dp))
            }
            // Fit keeps the whole logo inside the 44 dp box without cropping.
            PosterImage(ch.streamIcon, Modifier.size(44.dp), 8, ContentScale.Fit)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    ch.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Without a programme on now, the row shows only the name.
                if (on != null) {
                    Text(on.title, color = XMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The guard skips the bar when stop is not after start, so the division never
                    // has a zero or negative span. For example, start 1000, stop 4600 and now 2800
                    // give 1800 / 3600 = 0.5. Before the start the value clamps to 0, and after
                    // the stop it clamps to 1.
                    if (on.stop > on.start) {
                        val part = ((now - on.start).toFloat() / (on.stop - on.start)).coerceIn(0f, 1f)
                        Spacer(Modifier.height(4.dp))
                        LinearProgressIndicator(
                            progress = { part },
                            modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                            color = XBlue, trackColor = XSurfaceElevated,
                        )
                    }
                }
            }
            // In the catch-up section the whole row opens catch-up; the icon says so.
            if (catchup) Icon(Icons.Rounded.History, stringResource(R.string.catchup), tint = XBlue, modifier = Modifier.padding(8.dp).size(22.dp))
            // A separate catch-up button appears only when onCatchup is given. It can show beside
            // the catch-up icon above when both apply.
            if (onCatchup != null) {
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onCatchup).padding(8.dp),
                ) { Icon(Icons.Rounded.History, stringResource(R.string.catchup), tint = XMuted, modifier = Modifier.size(22.dp)) }
            }
            // The star toggles the favourite, and its icon, tint and description follow isFav.
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onToggleFav).padding(8.dp),
            ) {
                Icon(
                    if (isFav) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                    stringResource(if (isFav) R.string.live_unfavourite else R.string.live_favourite),
                    tint = if (isFav) XBlue else XMuted, modifier = Modifier.size(22.dp),
                )
            }
        }
    }
    // Runs the body with the given composer, as in CategoryRailItem.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}
