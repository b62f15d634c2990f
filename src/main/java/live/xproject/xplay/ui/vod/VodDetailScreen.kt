/*
 * Shows the detail page for one VOD title and lets the user favorite, play, download or open its
 * trailer. On entry it fetches the title's info on the IO dispatcher and shows only a loading
 * state until that fetch ends. Favorite state and resume position are worked out again on each
 * recomposition from the library's favorites and continue-watching flows. Play hands a PlayItem
 * through Playback.current and then calls onPlay. Download state is polled every second.
 */
package live.xproject.xplay.ui.vod

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.Downloads
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.VodInfoResponse
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue

/**
 * Until the fetch ends, onBack and onPlay cannot be reached, because only the loading state is
 * composed.
 */
@Composable
fun VodDetailScreen(vodId: Int, onBack: () -> Unit, onPlay: () -> Unit) {
    val xt = ServiceLocator.xtream
    val context = LocalContext.current
    val library = ServiceLocator.library
    // Both flows start as empty lists, so before their first emission isFavorite is false and
    // resumeMs is 0.
    val favorites by library.favorites.collectAsStateWithLifecycle(emptyList())
    val recent by library.continueWatching.collectAsStateWithLifecycle(emptyList())
    var detail by remember { mutableStateOf<VodInfoResponse?>(null) }
    var loading by remember { mutableStateOf(true) }
    var title by remember { mutableStateOf("") }

    // A match needs both type "vod" and this id, so an entry of another type that shares the id
    // does not count.
    val isFavorite = favorites.any { it.type == "vod" && it.id == vodId }
    // The position comes from the first matching continue-watching entry. With no entry it is 0,
    // and playback starts from the beginning.
    val resumeMs = recent.firstOrNull { it.type == "vod" && it.id == vodId }?.positionMs ?: 0L

    // The effect is keyed on vodId, so it runs again when the id changes. Any throwable from the
    // fetch is swallowed and detail keeps its previous value (null on first load). Either way
    // loading ends, so a failed fetch shows the page with an empty title and no metadata.
    LaunchedEffect(vodId) {
        try {
            detail = withContext(Dispatchers.IO) {
                xt.vodInfo(vodId)
            }
            // Falls back to an empty string when movieData or its name is missing. That value is
            // used for the heading, the favorite entry, the play item and the download metadata.
            title = detail?.movieData?.name ?: ""
        } catch (t: Throwable) {
        }
        loading = false
    }

    // Returning here skips everything below, including the download polling effect, until loading
    // is false.
    if (loading) {
        LoadingState()
        return
    }

    val info = detail?.info
    val poster = info?.movieImage
    val ext = detail?.movieData?.containerExtension
    val rating = info?.rating
    // The first backdrop is used, or the poster when the backdrop list is null or empty.
    // firstOrNull yields null for an empty list.
    val bg = info?.backdrop?.firstOrNull() ?: poster

    Column(
        Modifier
            .fillMaxSize()
            .background(XBg)
            .verticalScroll(rememberScrollState())
    ) {
        Box(Modifier.fillMaxWidth().height(230.dp)) {
            PosterImage(bg, Modifier.fillMaxWidth().height(230.dp), 0)
            // The gradient fades from translucent black at the top into the page background, so
            // the image blends into the content below.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x66000000), XBg))))
            Box(
                Modifier
                    .padding(12.dp)
                    .size(40.dp)
                    .background(Color(0x88000000), CircleShape)
                    .tvFocusBorder(20)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.ArrowBack, contentDescription = stringResource(R.string.back), tint = Color.White) }
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(40.dp)
                    .background(Color(0x88000000), CircleShape)
                    .tvFocusBorder(20)
                    .clickable {
                        // This is built at click time from the current title, poster and container
                        // extension. ext is stored as the item's extra.
                        library.toggleFavorite(
                            FavItem(type = "vod", id = vodId, name = title, icon = poster, extra = ext),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon and tint follow isFavorite. They change only after the library's
                // favorites flow emits the toggled list.
                Icon(
                    if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = null,
                    tint = if (isFavorite) XBlue else Color.White,
                )
            }
        }
        Row(Modifier.padding(16.dp)) {
            PosterImage(
                poster,
                Modifier.width(110.dp).aspectRatio(0.68f),
            )
            Spacer(Modifier.width(14.dp))
            Column {
                Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                info?.genre?.let { MetaLine(stringResource(R.string.genre), it) }
                info?.releasedate?.let { MetaLine(stringResource(R.string.year), it) }
                info?.duration?.let { MetaLine(stringResource(R.string.duration), it) }
                rating?.let { MetaLine(stringResource(R.string.rating), it) }
            }
        }
        // Playback.current must be set before onPlay runs, so the player reads this item.
        // contentId and streamId are both vodId, and startPositionMs carries the resume position
        // found above.
        Button(
            onClick = {
                Playback.current = PlayItem(
                    title = title,
                    url = xt.vodUrl(vodId, ext),
                    isLive = false,
                    subtitle = info?.genre,
                    contentType = "vod",
                    contentId = vodId, streamId = vodId,
                    poster = poster,
                    ext = ext,
                    startPositionMs = resumeMs,
                )
                onPlay()
            },
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .height(52.dp)
                .tvFocusBorder(14),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = XBlue),
        ) { Icon(Icons.Rounded.PlayArrow, contentDescription = null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.play), fontWeight = FontWeight.Bold) }
        // Download: starts a download, or removes the existing one (finished or not).
        val dlKey = Downloads.keyOf("vod", vodId, null)
        // Holds the last polled download row. Null means no download exists for this title.
        var dlRow by remember { mutableStateOf<live.xproject.xplay.core.Downloads.Row?>(null) }
        // The loop runs every second for as long as this composition lives. It ends only when the
        // effect is cancelled, either by leaving the screen or by a change of vodId.
        LaunchedEffect(vodId) { while (true) { dlRow = Downloads.statusFor(context, dlKey); delay(1000) } }
        // This local copy lets the click lambda and the label checks smart-cast one stable value.
        val dlState = dlRow
        OutlinedButton(
            onClick = {
                if (dlState == null) {
                    // A download is added only when no row exists. Its URL is built the same way
                    // as the play URL.
                    Downloads.add(context, xt.vodUrl(vodId, ext),
                        Downloads.Meta(title, poster, ext, "vod", vodId, group = info?.genre))
                } else {
                    // Any existing row is removed, whether running, finished or failed. For a
                    // failed row, the first click removes it, the next poll shows "Download", and
                    // a second click adds the download again.
                    Downloads.remove(context, dlKey)
                }
            },
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth()
                .height(48.dp)
                .tvFocusBorder(14),
            shape = RoundedCornerShape(14.dp),
        ) {
            // The check icon appears only for a finished download. Running and failed downloads
            // keep the download icon.
            Icon(
                if (dlState != null && dlState.done) Icons.Rounded.CheckCircle else Icons.Rounded.Download,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = XBlue,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                when {
                    dlState == null -> stringResource(R.string.download)
                    dlState.done -> stringResource(R.string.downloaded) + " - remove"
                    dlState.failed -> "Failed - retry"
                    else -> stringResource(R.string.downloading) + " ${dlState.percent}%"
                },
                color = XBlue,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // A blank trailer value is treated as no trailer, so the button is hidden.
        val trailer = info?.youtubeTrailer?.takeIf { it.isNotBlank() }
        if (trailer != null) {
            // A value starting with "http" is used as a full URL. Anything else is taken as a
            // video id and appended to the YouTube watch-URL prefix, so "abc" becomes that prefix
            // plus "abc".
            val trailerUrl = if (trailer.startsWith("http")) trailer else "https://www.youtube.com/watch?v=$trailer"
            OutlinedButton(
                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trailerUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .height(48.dp)
                    .tvFocusBorder(14),
                shape = RoundedCornerShape(14.dp),
            ) { Icon(Icons.Rounded.PlayArrow, contentDescription = null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.trailer)) }
        }
        // The plot shows whenever it is non-null, even if blank. Cast, by contrast, is skipped
        // when blank.
        info?.plot?.let { Text(it, modifier = Modifier.padding(16.dp), color = live.xproject.xplay.ui.theme.XMuted, fontSize = 14.sp) }
        info?.cast?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.cast_label, it), modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = live.xproject.xplay.ui.theme.XMuted, fontSize = 13.sp) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Renders one "label: value" line. The value is cut to one line, so a long genre list is
 * truncated.
 */
@Composable
private fun MetaLine(label: String, value: String) {
    Row(Modifier.padding(vertical = 1.dp)) {
        Text("$label: ", color = XBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = Color.White, fontSize = 12.sp, maxLines = 1)
    }
}
