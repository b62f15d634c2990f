/*
 * Draws a live-TV program guide: a fixed channel column beside a four-hour timeline that starts at
 * the current half-hour and scrolls sideways. EpgGuideScreen collects the view model's state and
 * shows a loading or error state. Otherwise it fills a LazyColumn whose rows are built by
 * buildGuideLazyList and drawn by GuideRow. One ScrollState is passed to the time header and to
 * every row's timeline, so they all scroll together. Tapping a channel or program sets the shared
 * Playback item before opening the player, and long-pressing a future program schedules and stores
 * a reminder.
 */
package live.xproject.xplay.ui.guide

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.Reminders
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.components.CategoryChips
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
import live.xproject.xplay.ui.theme.XSurfaceElevated

private const val WINDOW_MIN = 240   // time span shown at once (4h)
private const val SLOT_MIN = 30
/**
 * Smallest width a program block gets: a ten-minute show, which is 42dp at 4.2dp per minute, is
 * widened to 96dp.
 */
private const val MIN_BLOCK_DP = 96f
/**
 * Width in dp of the fixed channel cell; the time header begins with a spacer of the same width,
 * so the labels line up over the timelines.
 */
private const val CH_COL_DP = 116
/**
 * Scale from minutes to dp: a 30-minute slot is 126dp, and the whole 240-minute window is 1008dp.
 */
private const val PX_PER_MIN = 4.2f

@Composable
fun EpgGuideScreen(
    onOpenPlayer: () -> Unit,
    model: EpgGuideViewModel = viewModel(),
) {
    val guideState = model.state.collectAsStateWithLifecycle()
    val state by guideState
    val repo = ServiceLocator.xtream
    val hScroll = rememberScrollState()

    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Current time in whole seconds since the epoch, read again on every recomposition.
    val now = System.currentTimeMillis() / 1000
    // Keyed on the slot index, so the window start changes only when the clock crosses a
    // half-hour; for example, 20:47 rounds down to 20:30 and stays there until 21:00.
    val startSec = remember(now / (SLOT_MIN * 60)) {
        (now / (SLOT_MIN * 60)) * (SLOT_MIN * 60)
    }
    // GuideRow keeps programs that overlap the span from startSec up to this end and clips them to
    // it.
    val endSec = startSec + WINDOW_MIN * 60

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Text(
            stringResource(R.string.guide_title),
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 14.dp, end = 0.dp, top = 8.dp, bottom = 2.dp),
        )
        CategoryChips(
            state.categories, state.selectedCategory,
            onSelect = { model.selectCategory(it) },
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
        )
        // time header
        Row(Modifier.fillMaxWidth().height(26.dp)) {
            Spacer(Modifier.width(CH_COL_DP.dp))
            // Shares hScroll with each row's timeline, so the labels move together with the
            // program blocks.
            Row(Modifier.horizontalScroll(hScroll)) {
                val slots = (WINDOW_MIN / SLOT_MIN)
                // The inclusive range gives nine labels for eight slots, so the header (9 × 126dp)
                // runs one slot past the 1008dp timeline and also shows the window's end time.
                for (i in 0..slots) {
                    val t = startSec + i * SLOT_MIN * 60
                    Text(
                        fmt.format(Date(t * 1000)),
                        color = if (i == 0) XBlue else XMuted, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width((SLOT_MIN * PX_PER_MIN).dp),
                    )
                }
            }
        }
        when {
            state.loading -> LoadingState()
            // Retry goes through model.load(); the non-null assertion relies on the null check in
            // the same branch.
            state.error != null -> ErrorState(state.error!!) { model.load() }
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 20.dp),
                content = EpgGuideListContent(guideState, model, startSec, endSec, now, hScroll, fmt, repo, onOpenPlayer),
            )
        }
    }
}

/** The guide's rows: one per channel of the selected category, each fetching its EPG as it shows. */
internal fun buildGuideLazyList(
    state: State<EpgGuideUiState>,
    model: EpgGuideViewModel,
    windowStart: Long,
    windowEnd: Long,
    nowSec: Long,
    hScroll: ScrollState,
    fmt: SimpleDateFormat,
    repo: XtreamRepository,
    onOpenPlayer: () -> Unit,
    scope: LazyListScope,
) {
    // Channels are read once from the current state value, and the row content, key and content
    // type all take this same list, so their indexes match.
    val channels = state.value.channels
    val row = EpgGuideItemContent(channels, model, windowStart, windowEnd, nowSec, hScroll, fmt, repo, onOpenPlayer, state)
    scope.items(
        channels.size,
        key = EpgGuideItemKey({ it.streamId }, channels),
        contentType = EpgGuideItemContentType(EpgGuideDefaultContentType, channels),
    ) { index -> row(this, index) }
}

/**
 * Sets the shared Playback item before calling onOpenPlayer, so the player already has the stream
 * URL, poster and archive flag when it opens; archive is marked only when tvArchive equals 1.
 */
internal fun epgGuideScreenPlay(repo: XtreamRepository, onOpenPlayer: () -> Unit, ch: LiveStream) {
    Playback.current = PlayItem(
        ch.name, repo.liveUrl(ch.streamId), isLive = true,
        streamId = ch.streamId, poster = ch.streamIcon,
        hasArchive = ch.tvArchive == 1,
    )
    onOpenPlayer()
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GuideRow(
    channel: LiveStream,
    programs: List<EpgProg>?,
    startSec: Long,
    endSec: Long,
    now: Long,
    hScroll: ScrollState,
    fmt: SimpleDateFormat,
    onOpen: () -> Unit,
) {
    // Read during composition because the long-press lambda runs outside composition and needs a
    // context for scheduling the reminder and showing the toast.
    val reminderCtx = LocalContext.current
    // Scope tied to this row's composition; the reminder save is launched in it.
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // fixed channel cell
        Row(
            Modifier
                .width(CH_COL_DP.dp)
                .clip(RoundedCornerShape(8.dp)).background(XSurface).tvFocusBorder(8)
                .clickable(onClick = onOpen).padding(horizontal = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PosterImage(channel.streamIcon, Modifier.size(32.dp), corner = 6, contentScale = ContentScale.Fit)
            Spacer(Modifier.width(7.dp))
            Text(
                channel.name, color = Color.White, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis, lineHeight = 13.sp,
            )
        }
        // timeline
        Row(
            Modifier.horizontalScroll(hScroll).fillMaxWidth(),
        ) {
            // With no program list, a blank box of full window width (1008dp) keeps this row as
            // wide as the loaded rows, so it scrolls the same distance.
            if (programs == null) {
                Box(
                    Modifier.width(((endSec - startSec) / 60f * PX_PER_MIN).dp).height(50.dp),
                )
                return@Row
            }
            // Keeps every program that overlaps the window at all, including shows that began
            // before startSec or end after endSec.
            val visible = programs.filter { it.stop > startSec && it.start < endSec }
            if (visible.isEmpty()) {
                Box(
                    Modifier
                        .width(((endSec - startSec) / 60f * PX_PER_MIN).dp).height(50.dp)
                        .padding(end = 4.dp)
                        .clip(RoundedCornerShape(8.dp)).background(XSurface).tvFocusBorder(8)
                        .clickable(onClick = onOpen),
                    contentAlignment = Alignment.CenterStart,
                ) { Text("  " + stringResource(R.string.no_epg), color = XMuted, fontSize = 12.sp) }
                return@Row
            }
            // Cursor holds, in seconds, where the previous block ended; a gap is added only when a
            // program starts after it, so the loop relies on visible being ordered by start time.
            var cursor = startSec
            for (p in visible) {
                // Clips to the window: a show from 19:00 to 21:00 with the window at 20:30 is
                // drawn from 20:30, as 30 minutes or 126dp.
                val pStart = maxOf(p.start, startSec)
                val pEnd = minOf(p.stop, endSec)
                if (pStart > cursor) {
                    // Empty spacer for a stretch with no program; for example, a 15-minute hole is
                    // 63dp wide.
                    Box(Modifier.width(((pStart - cursor) / 60f * PX_PER_MIN).dp).height(58.dp))
                }
                // Width from the clipped duration, but never below MIN_BLOCK_DP.
                val w = maxOf(((pEnd - pStart) / 60f * PX_PER_MIN), MIN_BLOCK_DP).dp
                // Uses the unclipped times, so a show that started before the window is still
                // highlighted as on air.
                val isNow = p.start <= now && now < p.stop
                Box(
                    Modifier
                        .width(w).height(50.dp).padding(end = 4.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isNow) XBlue else XSurfaceElevated)
                        .tvFocusBorder(8)
                        .combinedClickable(
                            onClick = onOpen,
                            onLongClick = {
                                val at = p.start * 1000L
                                if (at > now * 1000L &&
                                    Reminders.schedule(reminderCtx, at, channel.name, p.title)
                                ) {
                                    // Reached only when the program starts later than now and
                                    // Reminders.schedule reports success; the stored id comes from
                                    // the channel name, title and start in milliseconds.
                                    val id = Reminders.idFor(channel.name, p.title, at)
                                    // The save runs asynchronously, so the toast appears without
                                    // waiting for the store to finish.
                                    scope.launch {
                                        ServiceLocator.store.addReminder(
                                            id, channel.streamId, channel.name,
                                            channel.streamIcon, p.title, at,
                                        )
                                    }
                                    Toast.makeText(
                                        reminderCtx,
                                        "Reminder set for ${p.title}",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            },
                        )
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column {
                        // A blank title is shown as a dash.
                        Text(
                            p.title.ifBlank { "-" }, color = Color.White, fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 2,
                            overflow = TextOverflow.Ellipsis, lineHeight = 13.sp,
                        )
                        // Shows the unclipped start, so a show already running displays the time
                        // it began, even if that is before the window.
                        Text(
                            fmt.format(Date(p.start * 1000)),
                            color = if (isNow) Color(0xFFE8EEFF) else XMuted,
                            fontSize = 9.sp, lineHeight = 11.sp,
                        )
                    }
                }
                // Advances by the clipped end time, not by the drawn width, so the next gap is
                // measured from where this program ends on the clock.
                cursor = pEnd
            }
        }
    }
}
