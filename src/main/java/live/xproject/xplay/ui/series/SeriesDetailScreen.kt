/*
 * Shows one series' details: it loads the series info off the main thread, then renders a header
 * with cover, favorite toggle and trailer link, a season picker, a next-episode button and the
 * selected season's episode list. The favorites, continue-watching and watched flows from
 * ServiceLocator.library drive the favorite icon, resume positions and watched marks, and
 * recompose the screen when they change. Starting an episode fills Playback with the whole series
 * in season order and the chosen item before calling onPlay. EpisodeRow draws one episode with a
 * watched toggle.
 */
package live.xproject.xplay.ui.series

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Episode
import live.xproject.xplay.data.model.SeriesInfoResponse
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

@Composable
fun SeriesDetailScreen(seriesId: Int, onBack: () -> Unit, onPlay: () -> Unit) {
    val xtream = ServiceLocator.xtream
    val library = ServiceLocator.library
    val favs by library.favorites.collectAsStateWithLifecycle(initialValue = emptyList())
    val cont by library.continueWatching.collectAsStateWithLifecycle(initialValue = emptyList())
    // The State object is kept as well as its value, so it can be handed to the episode items
    // below.
    val watchedState = library.watched.collectAsStateWithLifecycle(initialValue = emptySet<String>())
    val watched by watchedState
    // Favorites are keyed by type plus id, so a movie with the same numeric id does not count.
    val isFav = favs.any { it.type == "series" && it.id == seriesId }
    var info by remember { mutableStateOf<SeriesInfoResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    // -1 means no season is selected; it stays -1 if no season key parses as a number, and then
    // the episode list is empty.
    val seasonState = remember { mutableIntStateOf(-1) }
    var season by seasonState
    // Retry bumps this, which runs the load again.
    var attempt by remember { mutableIntStateOf(0) }

    // Keyed on seriesId and attempt, so the load reruns for a new series and on each Retry. Any
    // exception is caught and leaves info unset, which shows the error view. On success the lowest
    // numeric season key is selected, e.g. keys "3", "1", "extra" give season 1.
    LaunchedEffect(seriesId, attempt) {
        runCatching { withContext(Dispatchers.IO, SeriesInfoLoader(xtream, seriesId)) }
            .onSuccess { info = it; season = it.episodes.keys.mapNotNull { k -> k.toIntOrNull() }.minOrNull() ?: -1; loading = false }
            .onFailure { loading = false }
    }
    // While loading, nothing below runs. A failed load shows the error and Retry under a back
    // button.
    if (loading) { LoadingState(); return }
    // Loading has finished here, so a null info means the load failed.
    val data = info ?: run {
        Box(Modifier.fillMaxSize().background(XBg)) {
            ErrorState(stringResource(R.string.error_series)) { loading = true; attempt++ }
            Box(Modifier.padding(12.dp).size(40.dp).background(Color(0x88000000), CircleShape).tvFocusBorder(20).clickable(onClick = onBack), Alignment.Center) { Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White) }
        }
        return
    }
    val title = data.info?.name.orEmpty()
    val cover = data.info?.cover
    // Keys sort by numeric value, so "1", "2", "10" rather than the string order "1", "10", "2";
    // keys that are not numbers sort as 0 and come first.
    val seasons = data.episodes.keys.sortedBy { it.toIntOrNull() ?: 0 }
    // Matched by parsed number, so a key such as "01" still matches season 1.
    val episodes = data.episodes.entries.firstOrNull { it.key.toIntOrNull() == season }?.value.orEmpty()
    val toggleFav: () -> Unit = remember(library, seriesId, data) {
        { library.toggleFavorite(FavItem("series", seriesId, title, cover)) }
    }
    val toPlay = remember(data, xtream, seriesId) {
        { ep: Episode, pos: Long ->
            val epCover = ep.info?.movieImage ?: cover
            // The title reads like "Show - E3". The episode's own image is used as the poster when
            // present, otherwise the series cover.
            PlayItem("$title - E${ep.episodeNum}", xtream.seriesUrl(ep.id, ep.containerExtension), false, ep.title, contentType = "series", contentId = seriesId, poster = epCover, ext = ep.containerExtension, episodeId = ep.id, startPositionMs = pos)
        }
    }
    // The resume position comes from the continue-watching entry for this exact series and episode
    // id, or 0 if there is none.
    val playEp = remember(seasons, toPlay, onPlay, cont, seriesId, data) {
        { ep: Episode ->
            val resume = cont.firstOrNull { it.type == "series" && it.id == seriesId && it.episodeId == ep.id }?.positionMs ?: 0L
            // The queue is every episode of every season in sorted season order, each starting at
            // 0. Only the current item carries the resume position. Both are set before onPlay so
            // that they are in place when it runs.
            Playback.episodes = seasons.flatMap { data.episodes[it].orEmpty() }.map { toPlay(it, 0L) }
            Playback.current = toPlay(ep, resume)
            onPlay()
        }
    }
    // This is the first episode, across seasons in sorted order, whose key is not in the watched
    // set, so one unwatched episode in an earlier season comes before later ones. It is null when
    // everything is watched, and the button below is then hidden.
    val nextEp = remember(watched, data.episodes, seasons) {
        seasons.flatMap { data.episodes[it].orEmpty() }.firstOrNull { !watched.contains(library.episodeKey(seriesId, it.id)) }
    }

    Column(Modifier.fillMaxSize().background(XBg)) {
        Box(Modifier.fillMaxWidth().height(180.dp)) {
            PosterImage(cover, Modifier.fillMaxWidth().height(180.dp), 0)
            Box(Modifier.padding(12.dp).size(40.dp).background(Color(0x88000000), CircleShape).tvFocusBorder(20).clickable(onClick = onBack), Alignment.Center) { Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White) }
            // Unlike the back button, this one has no tvFocusBorder.
            Box(Modifier.align(Alignment.TopEnd).padding(12.dp).size(40.dp).background(Color(0x88000000), CircleShape).clickable(onClick = toggleFav), Alignment.Center) { Icon(if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, null, tint = if (isFav) XBlue else Color.White) }
        }
        Text(title, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        data.info?.plot?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = XMuted, fontSize = 13.sp, maxLines = 3) }
        data.info?.youtubeTrailer?.takeIf { it.isNotBlank() }?.let { trailer ->
            val context = LocalContext.current
            // Bare video ids are turned into a full YouTube link
            val url = if (trailer.startsWith("http")) trailer else "https://www.youtube.com/watch?v=$trailer"
            OutlinedButton(
                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Trailer") }
        }

        LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(seasons.size, key = SeriesSeasonKeyLambda({ it }, seasons), contentType = SeriesSeasonContentTypeLambda(SeriesSeasonNoContentType, seasons)) {
                SeriesSeasonItem(seasons, seasonState)(this, it)
            }
        }
        if (nextEp != null) {
            // The label says "Continue" when any watched key for this series starts with
            // "$seriesId:", even if nextEp itself has not been started.
            val hasResume = watched.any { it.startsWith("$seriesId:") }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).background(XBlue, RoundedCornerShape(12.dp)).tvFocusBorder(12).clickable { playEp(nextEp) }.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.PlayArrow, null, Modifier.size(20.dp), tint = Color.White); Spacer(Modifier.width(10.dp))
                Text("${if (hasResume) "Continue" else "Start"} - E${nextEp.episodeNum}. ${nextEp.title}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
        }
        LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(episodes.size, key = SeriesEpisodeKeyLambda({ (it as Episode).id }, episodes), contentType = SeriesEpisodeContentTypeLambda(SeriesEpisodeNoContentType, episodes)) {
                // Each item gets the watched State and playEp, so watched marks and playback stay
                // tied to this screen's data.
                SeriesEpisodeItem(episodes, seriesId, playEp, watchedState)(this, it)
            }
        }
    }
}

/**
 * Tapping the row plays the episode. The check box has its own click handler, which toggles the
 * watched mark instead of playing.
 */
@Composable
internal fun EpisodeRow(ep: Episode, isWatched: Boolean, onToggleWatched: () -> Unit, onPlay: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(XSurface, RoundedCornerShape(12.dp)).tvFocusBorder(12).clickable(onClick = onPlay).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        PosterImage(ep.info?.movieImage, Modifier.width(96.dp).height(56.dp), 8)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Watched episodes are shown in the muted color.
            Text("E${ep.episodeNum}. ${ep.title}", color = if (isWatched) XMuted else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            // The duration is shown as the raw text from the episode info, and only when it is
            // present.
            ep.info?.duration?.let { Text(it, color = XMuted, fontSize = 11.sp) }
        }
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).tvFocusBorder(8).clickable(onClick = onToggleWatched), Alignment.Center) {
            Icon(if (isWatched) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, if (isWatched) "Watched" else "Mark as watched", Modifier.size(20.dp), tint = if (isWatched) XBlue else XMuted)
        }
        Spacer(Modifier.width(6.dp))
        // This box has no click handler of its own, so a tap on it is handled by the row and plays
        // the episode.
        Box(Modifier.size(36.dp).background(XBlue, RoundedCornerShape(8.dp)), Alignment.Center) { Icon(Icons.Rounded.PlayArrow, stringResource(R.string.watch), Modifier.size(22.dp), tint = Color.White) }
    }
}
