/*
 * Shows the programmes a channel has already aired, taken from its full EPG, and plays the one
 * picked from the portal's archive. produceState loads the list off the main thread whenever
 * streamId or the retry counter changes. It holds null while loading and a Result afterwards, and
 * the when block maps these to loading, error, empty or list views. A click stores a PlayItem in
 * Playback.current and then calls onWatchProgram.
 */
package live.xproject.xplay.ui.catchup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.components.EmptyState
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.guide.EpgProg
import live.xproject.xplay.ui.live.decodeBase64
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/** A channel's programmes that have ended, newest first; picking one plays it from the archive. */
@Composable
fun CatchupScreen(
    streamId: Int,
    channelTitle: String,
    onBack: () -> Unit,
    onWatchProgram: () -> Unit,
) {
    val repo = ServiceLocator.xtream
    // The error view's retry increments this. As a produceState key, each change restarts the
    // load.
    var attempt by remember { mutableIntStateOf(0) }
    // null while loading.
    val result by produceState<Result<List<EpgProg>>?>(null, streamId, attempt) {
        // Reset to null first, so a retry shows the loading view again instead of the old error.
        value = null
        // Any exception from the repository or from parsing becomes a failed Result, which the
        // error view then shows.
        value = runCatching { withContext(Dispatchers.IO) { pastProgrammes(repo, streamId) } }
    }
    // Remembered, so each formatter is built once instead of on every recomposition. Both use the
    // device locale and default timezone.
    val dayFmt = remember { SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()) }
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.tvFocusBorder(12)) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Text(
                channelTitle.ifBlank { stringResource(R.string.catchup) }, color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Read once into a local, so the checks below all test the same value.
        val r = result
        val programmes = r?.getOrNull()
        // Order matters. getOrNull is null both while loading and on failure, so the null result
        // has to be tested first.
        when {
            r == null -> LoadingState()
            programmes == null -> ErrorState(stringResource(R.string.error_catchup)) { attempt++ }
            programmes.isEmpty() -> EmptyState(stringResource(R.string.catchup_empty_title), stringResource(R.string.catchup_empty_msg))
            else -> LazyColumn(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each row is keyed by its start time in seconds.
                items(programmes, key = { it.start }) { p ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface).tvFocusBorder(12)
                            .clickable {
                                // Set before onWatchProgram, so the item is in place when the next
                                // screen opens. archiveUrl receives the programme's start and stop
                                // in epoch seconds.
                                Playback.current = PlayItem(
                                    p.title, repo.archiveUrl(streamId, p.start, p.stop), isLive = false,
                                    subtitle = channelTitle, streamId = streamId, hasArchive = true,
                                )
                                onWatchProgram()
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.History, null, Modifier.size(22.dp), tint = XBlue)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                p.title.ifBlank { "-" }, color = Color.White, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // EPG times are in seconds, and multiplying by 1000 gives the
                            // milliseconds Date expects. Only the start shows the day; the end
                            // shows just its time.
                            Text(
                                "${dayFmt.format(Date(p.start * 1000))} - ${timeFmt.format(Date(p.stop * 1000))}",
                                color = XMuted, fontSize = 12.sp, maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The programmes of the channel's full EPG that have ended, titles decoded, newest first. */
private suspend fun pastProgrammes(repo: XtreamRepository, streamId: Int): List<EpgProg> {
    // Seconds, to match the EPG timestamps it is compared with below.
    val now = System.currentTimeMillis() / 1000
    return repo.fullEpg(streamId).mapNotNull { p ->
        val start = p.startTimestamp?.trim()?.toLongOrNull() ?: return@mapNotNull null
        val stop = p.stopTimestamp?.trim()?.toLongOrNull() ?: return@mapNotNull null
        // A programme that ends after now is still airing or upcoming, so it is left out. With now
        // at 1000, 900–1100 is dropped, while 600–900 and one ending exactly at 1000 are kept.
        // Titles go through decodeBase64 before display.
        if (stop > now) null else EpgProg(decodeBase64(p.title), start, stop)
    }.sortedByDescending { it.start }
}
