/*
 * Plays several live channels side by side in a two-column grid of tiles. The tile list lives in
 * the shared MultiviewState, not in the view model, and the view model supplies only the channel
 * list and search query for the picker. The screen keeps two pieces of local state: which tile is
 * heard, tracked by stream id, and whether the picker replaces the grid. Each tile owns an
 * ExoPlayer created for its stream id and released through its disposable effect. Only the focused
 * tile plays at full volume, and the others are muted.
 */
package live.xproject.xplay.ui.multiview

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import live.xproject.xplay.ui.theme.XMuted

/**
 * Up to [MultiviewState.MAX] live channels at once, each tile with its own player; the focused
 * tile is the one heard. The add tile opens the channel picker in place of the grid.
 */
@Composable
fun MultiviewScreen(
    onBack: () -> Unit,
    onOpenPlayer: () -> Unit,
    onAdd: () -> Unit = {},
    onExit: () -> Unit = onBack,
) {
    val vm: MultiviewViewModel = viewModel()
    val context = LocalContext.current
    val tiles = MultiviewState.tiles
    // Focus is tracked by streamId rather than by position, so it stays on the same channel when
    // other tiles move. The value -1 means no tile has focus, which is the case when the grid
    // starts empty.
    val focusedId = remember { mutableIntStateOf(tiles.firstOrNull()?.streamId ?: -1) }
    val showPicker = remember { mutableStateOf(false) }
    val tv = isTv()
    val gridFocus = remember { FocusRequester() }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // While the picker is open, this arrow closes the picker instead of leaving the
            // screen.
            IconButton(onClick = { if (showPicker.value) showPicker.value = false else onBack() }, modifier = Modifier.tvFocusBorder(20)) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Text(
                stringResource(if (showPicker.value) R.string.multiview_add else R.string.multiview_title),
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // This header button calls onAdd, which does nothing by default. The add tile in the
            // grid is what opens the in-place picker.
            IconButton(onClick = onAdd, modifier = Modifier.tvFocusBorder(20)) {
                Icon(Icons.Rounded.LiveTv, stringResource(R.string.multiview_browse), tint = XMuted)
            }
            IconButton(onClick = onExit, modifier = Modifier.tvFocusBorder(20)) {
                Icon(Icons.Rounded.Close, stringResource(R.string.multiview_exit), tint = XMuted)
            }
        }

        if (showPicker.value) {
            // The handler exists only while the picker is composed, so the system back key closes
            // the picker first and behaves normally otherwise.
            BackHandler { showPicker.value = false }
            ChannelPicker(vm) { ch ->
                if (MultiviewState.add(ch)) {
                    // The first tile added takes the focus, so a tile is heard.
                    if (focusedId.intValue == -1) focusedId.intValue = ch.streamId
                    // The picker closes only after a successful add. If the add is refused, the
                    // picker stays open and shows a toast.
                    showPicker.value = false
                } else {
                    Toast.makeText(context, R.string.multiview_already_shown, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // TV: D-pad focus starts in the grid.
            LaunchedEffect(Unit) { if (tv) requestFocusSafely(gridFocus) }
            // A copy is taken so that the item count and the indices used by the lookups come from
            // the same list throughout this composition.
            val items = tiles.toList()
            val repo = ServiceLocator.xtream
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().focusRequester(gridFocus),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys come from streamId, so when tiles shift, Compose keeps each tile's
                // remembered player instead of rebuilding it at the new position.
                items(
                    items.size,
                    key = ItemKeyLookup({ (it as LiveStream).streamId }, items),
                    span = ItemSpanLookup({ _, _ -> GridItemSpan(1) }, items),
                    contentType = ItemContentTypeLookup(ItemNoContentType, items),
                ) { idx -> MultiviewItemContent(items, repo, onOpenPlayer, focusedId, tiles)(this, idx) }
                // The add tile goes once the grid is full.
                if (items.size < MultiviewState.MAX) item(key = "add") { AddTileItem(showPicker)(this) }
            }
        }
    }
}

/** The picker's search field over the portal's live channels; a row's click hands its channel to [onPick]. */
@Composable
private fun ChannelPicker(vm: MultiviewViewModel, onPick: (LiveStream) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    // LaunchedEffect(Unit) runs once each time the picker enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.ensureLoaded() }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        OutlinedTextField(
            value = state.query, onValueChange = ChannelPickerQueryHandler(vm),
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            leadingIcon = { Icon(Icons.Rounded.Search, null, tint = XMuted) },
            placeholder = { Text(stringResource(R.string.multiview_search), color = XMuted) },
        )
        Spacer(Modifier.height(8.dp))
        // The empty message below checks the full channel list, not the filtered one, so a search
        // that matches nothing shows an empty list with no message.
        val list = state.filtered
        when {
            // Loading is checked first, so the spinner shows instead of the empty message while
            // channels are being fetched.
            state.loading -> LoadingState()
            state.channels.isEmpty() -> Text(stringResource(R.string.error_live), color = XMuted, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
                // The cast only changes the function's declared type; it still returns null for
                // every row, so all rows share one content type.
                @Suppress("UNCHECKED_CAST")
                items(
                    list.size,
                    key = ChannelItemKeyLookup({ it.streamId }, list),
                    contentType = ChannelItemContentTypeLookup(ChannelItemNoContentType as (LiveStream) -> Any, list),
                ) { idx -> ChannelItemContent(list, onPick).invoke(this, idx) }
            }
        }
    }
}

/** One tile: the channel playing in its own player, its name, and full-screen and remove buttons. */
@Composable
internal fun MvTile(
    channel: LiveStream,
    focused: Boolean,
    onFocus: () -> Unit,
    onFullscreen: () -> Unit,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on streamId, so a tile showing a different channel gets a new player. The effect below
    // is keyed on that player, so its dispose result runs for the old one.
    val player = remember(channel.streamId) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(ServiceLocator.xtream.liveUrl(channel.streamId)))
            // playWhenReady is set before prepare, so playback starts as soon as the stream has
            // buffered.
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) { PlayerDisposable(player) }
    // Only the focused tile is heard.
    SideEffect { player.volume = if (focused) 1f else 0f }
    val shape = RoundedCornerShape(10.dp)
    // The shape is clipped before the background and border are drawn, so both follow the rounded
    // corners. An unfocused tile draws a transparent border of zero width.
    Box(
        Modifier
            .fillMaxWidth().aspectRatio(16f / 9f)
            .clip(shape).background(Color.Black)
            .border(if (focused) 3.dp else 0.dp, if (focused) XBlue else Color.Transparent, shape)
            .tvFocusBorder(10)
            .selectable(selected = focused, onClick = onFocus),
    ) {
        // The factory builds the view only once, while update sets the player on every
        // recomposition, so the same view picks up a new player when the channel changes.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The built-in controller is off because the tile draws its own name strip and
                    // buttons.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Color(0x99000000)).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The speaker icon marks the single tile whose volume is 1.
            if (focused) {
                Icon(Icons.AutoMirrored.Rounded.VolumeUp, stringResource(R.string.multiview_sound_on), tint = XBlueBright, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(channel.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Row(Modifier.align(Alignment.TopEnd).padding(4.dp)) {
            TileButton(Icons.Rounded.Fullscreen, stringResource(R.string.multiview_fullscreen), onFullscreen)
            TileButton(Icons.Rounded.Close, stringResource(R.string.multiview_remove), onRemove)
        }
    }
}

/**
 * The order of modifiers sets the sizes: after a 2dp outer margin, the circle is 30dp, and the
 * inner 5dp padding leaves 30 - 2×5 = 20dp for the glyph. That inner padding comes after
 * clickable, so the whole 30dp circle can be tapped.
 */
@Composable
private fun TileButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Icon(
        icon, label, tint = Color.White,
        modifier = Modifier
            .padding(2.dp).size(30.dp)
            .clip(CircleShape).background(Color(0x99000000))
            .tvFocusBorder(15)
            .clickable(onClick = onClick)
            .padding(5.dp),
    )
}
