/*
 * Renders the downloads list from `Downloads.snapshot`, keeping it in a remembered state that a
 * coroutine loop refreshes for as long as the screen stays composed. Each entry is drawn by
 * `DownloadRow`, which reports taps back through two callbacks. Opening a finished row builds a
 * `PlayItem` from the row's metadata, puts it in `Playback.current` and only then calls
 * `onOpenPlayer`. Deleting calls `Downloads.remove`, but the list itself changes only when the
 * next poll takes a fresh snapshot.
 */
package live.xproject.xplay.ui.downloads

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import live.xproject.xplay.R
import live.xproject.xplay.core.Downloads
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Downloads screen.
 * Live list of in-progress, finished and failed downloads (polled about once a second).
 * Tapping a finished row plays the local file.
 */
@Composable
fun DownloadsScreen(
    onBack: () -> Unit,
    onOpenPlayer: () -> Unit
) {
    val ctx = LocalContext.current
    // The first snapshot is taken during the first composition, so a non-empty list shows right
    // away instead of waiting for the loop. `remember` keeps the state across recompositions, and
    // only the polling loop ever reassigns it.
    val rows = remember { mutableStateOf(Downloads.snapshot(ctx)) }
    // Poll progress ~1/s while this screen is up.
    LaunchedEffect(Unit) {
        while (true) {
            rows.value = Downloads.snapshot(ctx)
            delay(1000)
        }
    }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(42.dp).tvFocusBorder(21).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White) }
            Spacer(Modifier.width(4.dp))
            Text(stringResource(R.string.downloads_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // The header row stays visible in both branches, and only the area below it switches to
        // the empty message.
        if (rows.value.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.downloads_empty), color = XMuted, fontSize = 15.sp)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying items by `it.key` lets each row keep its identity when a new snapshot
                // reorders or drops entries. `LazyColumn` throws if two rows share a key. A
                // deleted row can linger for up to a second, until the next poll replaces the
                // list.
                items(rows.value, key = { it.key }) { r ->
                    DownloadRow(
                        row = r,
                        onOpen = {
                            if (r.done) {
                                // Play the local file.
                                Playback.current = PlayItem(
                                    title = r.meta.title,
                                    url = r.url,
                                    isLive = false,
                                    subtitle = r.meta.subtitle,
                                    contentType = r.meta.type,
                                    contentId = r.meta.contentId,
                                    poster = r.meta.poster,
                                    ext = r.meta.ext,
                                    episodeId = r.meta.episodeId,
                                    offline = true
                                )
                                // `Playback.current` is assigned before navigating so the player
                                // finds the item when it opens. Rows that are still downloading or
                                // have failed fall through the `if`, so tapping them does nothing.
                                onOpenPlayer()
                            }
                        },
                        onDelete = { Downloads.remove(ctx, r.key) }
                    )
                }
            }
        }
    }
}

@Composable
private fun DownloadRow(row: Downloads.Row, onOpen: () -> Unit, onDelete: () -> Unit) {
    // The whole card is clickable for `onOpen`, and the delete button below has its own
    // `clickable`. Taps on that button therefore go to `onDelete`, not to the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(XSurfaceElevated)
            .tvFocusBorder(12)
            .clickable(onClick = onOpen)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PosterImage(row.meta.poster, Modifier.width(64.dp).height(40.dp), 8)
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` gives the text column all the width the fixed-size poster and buttons leave
        // over, so long titles are cut with an ellipsis instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            Text(row.meta.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = when {
                    // `done` is tested before `failed`, so a row flagged as both shows as
                    // downloaded. For an active row with `percent` 42, the text is the
                    // `downloading` string, a space, then "42%".
                    row.done -> stringResource(R.string.downloaded)
                    row.failed -> "Failed"
                    else -> stringResource(R.string.downloading) + " " + row.percent + "%"
                },
                color = if (row.done) XBlue else XMuted,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.width(8.dp))
        // The play badge only marks the row and has no click handler of its own; a tap on it goes
        // to the row's `onOpen`. In-progress rows get an indeterminate spinner that ignores
        // `percent`, and failed rows get no indicator.
        if (row.done) {
            Box(
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).background(XBlue),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Rounded.PlayArrow, stringResource(R.string.play_offline), modifier = Modifier.size(22.dp), tint = Color.White) }
        } else if (!row.failed) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = XBlue, strokeWidth = 2.dp)
        }
        Spacer(Modifier.width(6.dp))
        // The delete button is shown for every row, whatever its state.
        Box(
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).tvFocusBorder(8).clickable(onClick = onDelete),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Rounded.Delete, "Delete", modifier = Modifier.size(20.dp), tint = XMuted) }
    }
}
