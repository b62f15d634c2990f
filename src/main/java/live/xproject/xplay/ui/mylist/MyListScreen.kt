/*
 * Builds the My List screen as one vertical lazy list: two fixed entry cards for recordings and
 * downloads, then optional horizontal rows for continue-watching items and for favorites split by
 * type. Data comes from the library's continueWatching and favorites flows, collected with
 * lifecycle awareness and refiltered into per-type lists on every recomposition. Tapping a
 * continue or channel card first starts PlayerSession.play and then calls onOpenPlayer. Movie and
 * series posters instead hand the item id to the caller's navigation callbacks. The private
 * composables only draw cards and keep no state of their own.
 */
package live.xproject.xplay.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.ui.components.EmptyState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocus
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayerSession
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

// "My List": Continue Watching, Favorite Channels, Favorite Movies, Favorite Series.
@Composable
fun MyListScreen(
    onOpenPlayer: () -> Unit,
    onOpenVod: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenDownloads: () -> Unit = {},
) {
    val library = ServiceLocator.library
    val xtream = ServiceLocator.xtream
    // Both collections start as empty lists, so the first frames see no items until each flow
    // emits.
    val recents by library.continueWatching.collectAsStateWithLifecycle(emptyList())
    val favs by library.favorites.collectAsStateWithLifecycle(emptyList())
    // Favorites are split by exact type string. A favorite whose type is none of "live", "vod" or
    // "series" shows in no row, yet it still keeps favs non-empty, so the empty state is not
    // shown.
    val liveFavs = favs.filter { it.type == "live" }
    val movieFavs = favs.filter { it.type == "vod" }
    val seriesFavs = favs.filter { it.type == "series" }
    // The empty state appears only when there are no recents and no favorites at all. The
    // recordings and downloads entries are added regardless.
    val empty = recents.isEmpty() && favs.isEmpty()

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 14.dp)) {
        item { RecordingsEntry(onClick = onOpenRecordings) }
        item { DownloadsEntry(onClick = onOpenDownloads) }
        // Because the entries are added first, the empty message always sits below the two entry
        // cards.
        if (empty) item {
            EmptyState(
                title = stringResource(R.string.mylist_empty_title),
                message = stringResource(R.string.mylist_empty_msg),
            )
        }
        if (recents.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.section_continue)) }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Cards are built by index, so recents[i] keeps the order the library flow
                    // emitted.
                    items(recents.size) { i ->
                        val recent = recents[i]
                        // Series items build their URL from episodeId, using an empty string when
                        // it is null. Every other type uses the item id with vodUrl. Both use the
                        // stored extension, and the saved position goes along as startPositionMs.
                        ContinueCard(recent) {
                            // A blank poster is passed as null artwork rather than as an empty
                            // string. A movie or an episode goes on from where it stopped.
                            PlayerSession.play(
                                if (recent.type == "series") xtream.seriesUrl(recent.episodeId.orEmpty(), recent.ext) else xtream.vodUrl(recent.id, recent.ext), false, recent.title,
                                contentId = recent.id.toLong(),
                                artwork = recent.poster?.ifEmpty { null },
                                contentType = recent.type, ext = recent.ext, episodeId = recent.episodeId, startPositionMs = recent.positionMs,
                            )
                            // Navigation happens only after play has been called, so the player
                            // screen opens with the session already set up.
                            onOpenPlayer()
                        }
                    }
                }
            }
        }
        if (liveFavs.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.section_fav_channels)) }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(liveFavs) { fav ->
                        LogoCard(fav) {
                            // streamFromId may return null. In that case nothing plays and
                            // onOpenPlayer is not called, so the tap has no effect.
                            xtream.streamFromId(fav.id)?.let { PlayerSession.play(it.streamUrl, true, it.name, contentId = it.streamId.toLong()); onOpenPlayer() }
                        }
                    }
                }
            }
        }
        if (movieFavs.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.section_fav_movies)) }
            // Movie favorites send their id to onOpenVod, and series favorites below send theirs
            // to onOpenSeries.
            item { PosterRow(movieFavs, onOpenVod) }
        }
        if (seriesFavs.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.section_fav_series)) }
            item { PosterRow(seriesFavs, onOpenSeries) }
        }
    }
}

// Tappable card opening the recordings center.
@Composable
private fun RecordingsEntry(onClick: () -> Unit) {
    // The outer padding comes before the clip to leave a margin outside the card. The background
    // follows the clip so it gets rounded corners. The inner padding comes after clickable, so the
    // whole padded card responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(XSurfaceElevated)
            .tvFocusBorder(12)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text beside it already names the
        // entry.
        Icon(Icons.Rounded.FiberManualRecord, null, tint = Color(0xFFFF5A5A), modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(stringResource(R.string.recordings_title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The weighted spacer takes up the leftover width, which pushes the chevron to the right
        // edge.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Rounded.ChevronRight, null, tint = XMuted)
    }
}

// Tappable card opening the downloads screen.
@Composable
private fun DownloadsEntry(onClick: () -> Unit) {
    // Uses the same modifier chain as the recordings entry, so the two cards match in size, shape
    // and focus border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(XSurfaceElevated)
            .tvFocusBorder(12)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Download, null, tint = XBlue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(stringResource(R.string.downloads_title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        Icon(Icons.Rounded.ChevronRight, null, tint = XMuted)
    }
}

/**
 * Start padding of 14dp lines the heading up with the 14dp horizontal content padding of the rows
 * beneath it.
 */
@Composable
private fun SectionTitle(
    text: String,
) {
    Text(text, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp,
        modifier = Modifier.padding(start = 14.dp, top = 18.dp, bottom = 10.dp))
}

@Composable
private fun ContinueCard(
    item: ContinueItem,
    onClick: () -> Unit,
) {
    // The progress fraction is position over duration, clamped to the 0 to 1 range. For example,
    // 30000 ms out of 120000 ms gives 0.25. A position past the end clamps to 1. A duration of
    // zero or less gives 0, which also avoids dividing by zero.
    val frac = if (item.durationMs > 0) (item.positionMs.toFloat() / item.durationMs).coerceIn(0f, 1f) else 0f
    Column(Modifier.width(148.dp).tvFocus(10).clickable(onClick = onClick)) {
        Box {
            PosterImage(item.poster, Modifier.width(148.dp).height(86.dp), 10)
            // The track's padding is applied before fillMaxWidth, so the 4dp bar is inset 6dp from
            // the poster's bottom and side edges. It sits over the image with semi-transparent
            // black behind it.
            Box(Modifier.align(Alignment.BottomStart).padding(6.dp).fillMaxWidth()
                .height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x66000000))) {
                // The blue fill covers frac of the track's width. A fraction of 0.25 colors a
                // quarter of the bar.
                Box(Modifier.fillMaxWidth(frac).height(4.dp).clip(RoundedCornerShape(2.dp)).background(XBlue))
            }
        }
        Text(item.title, color = Color.White, fontSize = 12.sp, maxLines = 1,
            modifier = Modifier.padding(top = 6.dp), overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
    }
}

// Tappable favorite channel/live logo card.
@Composable
private fun LogoCard(item: FavItem, onClick: () -> Unit) {
    Column(
        Modifier.width(84.dp).tvFocus(12).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An 84dp tile holds a 64dp logo. ContentScale.Fit keeps the whole logo visible inside it,
        // with no cropping.
        Box(Modifier.width(84.dp).height(84.dp).clip(RoundedCornerShape(12.dp)).background(XSurfaceElevated),
            contentAlignment = Alignment.Center) {
            PosterImage(item.poster, Modifier.width(64.dp).height(64.dp), 8, contentScale = ContentScale.Fit)
        }
        // Long channel names are cut to one line and end with an ellipsis.
        Text(item.title, color = Color.White, fontSize = 11.sp, maxLines = 1,
            modifier = Modifier.padding(top = 5.dp), overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
    }
}

// Horizontal row of poster cards for movie/series favorites; every card is
// focusable and clickable.
@Composable
private fun PosterRow(list: List<FavItem>, onClick: (Int) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each card's click sends its own favorite id to the callback that PosterRow received.
        items(list) { f ->
            Column(Modifier.width(110.dp).tvFocus(10).clickable { onClick(f.id) }) {
                PosterImage(f.poster, Modifier.width(110.dp).height(155.dp), 10)
                Text(f.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, modifier = Modifier.padding(top = 6.dp),
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                // Only the first four characters of the subtitle are shown. A null subtitle
                // becomes an empty string, so the text line is still laid out and the cards keep
                // equal heights.
                Text(f.subtitle?.take(4).orEmpty(), color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp)
            }
        }
    }
}
