/*
 * Builds the sports fixtures screen: a top bar with a live-count badge, a horizontal strip of
 * days, optional league chips, and a list of fixture rows that can expand to show details and
 * streams to open. All data comes from the state flow of a SportsViewModel, collected with
 * lifecycle awareness. The item lambdas of the lazy rows and list are built by helper objects that
 * receive the view model and the State holder, so taps go back into the view model rather than
 * being handled here. FixtureRow draws one fixture from a SportsEvent, using TeamLine for each
 * side and Detail for each labelled fact in the expanded part.
 */
package live.xproject.xplay.ui.sports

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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import live.xproject.xplay.R
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.model.SportsEvent
import live.xproject.xplay.data.model.SportsLeague
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Used for the live-count badge in the top bar and for the dot and LIVE label in live fixture
 * rows.
 */
private val LiveRed = Color(0xFFE5484D)

@Composable
fun SportsScreen(
    onBack: () -> Unit,
    onMatchClick: () -> Unit = {},
) {
    // viewModel() returns the same instance for this owner across recompositions, so the state and
    // any selection in it persist while the screen is shown.
    val vm: SportsViewModel = viewModel()
    // The State holder is kept as well as its delegated value, because the item content helpers
    // below take the holder itself.
    val stateRef = vm.state.collectAsStateWithLifecycle()
    val state by stateRef
    // Each formatter is built once through remember and reused on every recomposition.
    val utc = remember { TimeZone.getTimeZone("UTC") }
    // isoFmt and dayFmt both use UTC, so a day string parsed as UTC midnight is formatted back in
    // UTC with the same weekday and day number; with the device zone, a zone west of UTC would
    // show the previous day.
    val isoFmt = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc } }
    val dayFmt = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()).apply { timeZone = utc } }
    // kickFmt has no zone set, so kickoff times are shown in the device's default time zone.
    val kickFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    val events = state.filtered
    val error = state.error

    Column(
        Modifier
            .fillMaxSize()
            .background(XBg)
            .statusBarsPadding()
    ) {
        // Top bar
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = backIconContent)
            Text(
                stringResource(R.string.sports_title),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // The badge is left out when nothing is live; with a count of 3 it reads as 3 followed
            // by the localized live word.
            if (state.liveCount > 0) {
                Spacer(Modifier.width(10.dp))
                Text(
                    "${state.liveCount} ${stringResource(R.string.sports_live)}",
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(LiveRed)
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }

        // Date strip, keyed by the day string itself
        val days = state.days
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
        ) {
            items(days.size, key = DateItemKey({ it }, days), contentType = DateItemContentType(DateNoContentType, days)) { idx ->
                with(DateItemContent(days, isoFmt, dayFmt, vm, stateRef)) { Content(idx) }
            }
        }

        // League chips
        if (state.leagues.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
            ) {
                // The all-leagues chip always comes first with a fixed key, ahead of one chip per
                // league keyed by league id.
                item(key = "all") { with(AllLeaguesChip(vm, stateRef)) { Content() } }
                val lgs = state.leagues
                items(lgs.size, key = LeagueItemKey({ (it as SportsLeague).id }, lgs), contentType = LeagueItemContentType(LeagueNoContentType, lgs)) { idx ->
                    with(LeagueItemContent(lgs, vm, stateRef)) { Content(idx) }
                }
            }
        }

        Box(Modifier.fillMaxSize()) {
            // The branches are checked in order: loading wins over everything, an error is shown
            // only when there are no events to display, and a non-empty list is shown even when an
            // error is also set.
            when {
                state.loading -> LoadingState()
                // The retry action calls vm.load() again.
                error != null && events.isEmpty() -> ErrorState(error, { vm.load() })
                events.isEmpty() -> Text(
                    stringResource(R.string.sports_empty),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp),
                    color = XMuted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    @Suppress("UNCHECKED_CAST")
                    items(
                        events.size, key = EventItemKey({ (it as SportsEvent).id }, events),
                        contentType = EventItemContentType(EventNoContentType, events),
                        itemContent = SportsEventItemContent(events, kickFmt, vm, onMatchClick, stateRef) as @Composable LazyItemScope.(Int) -> Unit,
                    )
                    // Source credit
                    item(key = "credit", content = creditItemContent)
                }
            }
        }
    }
}

/**
 * Turns a yyyy-MM-dd day string into a label by its position in days, so it relies on the list
 * starting with yesterday, then today, then tomorrow.
 */
internal fun dayLabel(
    day: String,
    days: List<String>,
    isoFmt: SimpleDateFormat,
    dayFmt: SimpleDateFormat
): String {
    // indexOf gives the first match, so a repeated day takes the label of its first position, and
    // a day not in the list gives -1 and falls to the formatted branch.
    val idx = days.indexOf(day)
    return when (idx) {
        0 -> "Yesterday"
        1 -> "Today"
        // For index 3 or later, or -1, the day is parsed and reformatted with dayFmt; a parse
        // exception or a null result is caught by runCatching and the raw day string is returned
        // instead.
        2 -> "Tomorrow"
        else -> runCatching { dayFmt.format(isoFmt.parse(day)!!) }.getOrDefault(day)
    }
}

/**
 * A rounded, clickable chip with an optional logo; the selected chip gets a blue background and
 * white bold text, the others a raised surface and muted text.
 */
@Composable
internal fun LeagueChip(
    label: String,
    logo: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) XBlue else XSurfaceElevated)
            .tvFocusBorder(20)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank logo leaves out both the image and its spacer, so the text starts at the chip's
        // padding.
        if (logo.isNotBlank()) {
            AsyncImage(model = logo, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(7.dp))
        }
        Text(
            label,
            color = if (selected) Color.White else XMuted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws one fixture card: a 62 dp time column, a weighted teams column and an optional broadcaster
 * logo, plus venue, round, sport, channels and the stream list when expanded is true.
 */
@Composable
private fun FixtureRow(
    event: SportsEvent,
    expanded: Boolean,
    kickoff: String,
    onClick: () -> Unit,
    streams: List<LiveStream> = emptyList(),
    channelsLoading: Boolean = false,
    onStreamClick: (LiveStream) -> Unit = {},
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(XSurface)
            .tvFocusBorder(12)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Time / live column
            Column(Modifier.width(62.dp), horizontalAlignment = Alignment.Start) {
                // Live fixtures show the red dot and LIVE label with the progress text below,
                // instead of a kickoff time.
                if (event.live) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(LiveRed))
                        Spacer(Modifier.width(5.dp))
                        Text(
                            "LIVE",
                            color = LiveRed,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    if (event.progress.isNotBlank()) {
                        Text(
                            event.progress,
                            color = XMuted,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                } else {
                    // Falls back from kickoff to status to a dash; only a real kickoff is drawn in
                    // white, and a status or dash is muted.
                    Text(
                        kickoff.ifBlank { event.status.ifBlank { "-" } },
                        color = if (kickoff.isNotBlank()) Color.White else XMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                    // Status is compared without regard to case, so FT, ft or match finished all
                    // add the small FT tag under the time.
                    if (event.status.equals("FT", true) ||
                        event.status.equals("Match Finished", true)
                    ) {
                        Text("FT", color = XMuted, fontSize = 11.sp)
                    }
                }
            }

            // Teams column
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                TeamLine(event.home, event.homeBadge, event.homeScore, event.live)
                Spacer(Modifier.height(4.dp))
                TeamLine(event.away, event.awayBadge, event.awayScore, event.live)
                if (event.league.isNotBlank()) {
                    Text(
                        event.league,
                        color = XMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }

            // Broadcaster logo
            if (event.channels.isNotEmpty() && event.channels[0].logo.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                AsyncImage(
                    model = event.channels[0].logo,
                    contentDescription = null,
                    modifier = Modifier.height(18.dp)
                )
            }
        }

        // Expanded details
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            if (event.venue.isNotBlank()) Detail(stringResource(R.string.sports_venue), event.venue)
            if (event.round.isNotBlank()) Detail(stringResource(R.string.sports_round), event.round)
            if (event.sport.isNotBlank()) Detail(stringResource(R.string.sports_sport), event.sport)
            // All channel names are joined with commas into one line, for example two channels
            // give one Detail line with both names.
            if (event.channels.isNotEmpty()) {
                Detail(
                    stringResource(R.string.sports_on_tv),
                    event.channels.joinToString(", ") { it.name })
            }
            Spacer(Modifier.height(8.dp))
            // While channels are loading the looking message wins over an empty list, so the none
            // message appears only once loading is false and streams is still empty.
            when {
                channelsLoading -> Text(
                    text = stringResource(R.string.sports_channels_looking),
                    color = XMuted,
                    fontSize = 12.sp
                )
                streams.isEmpty() -> Text(
                    text = stringResource(R.string.sports_channels_none),
                    color = XMuted,
                    fontSize = 12.sp
                )
                else -> {
                    Text(
                        text = stringResource(R.string.sports_channels_open),
                        color = XMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )
                    // Each stream becomes its own focusable, clickable row that passes that stream
                    // to onStreamClick.
                    for (s in streams) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 6.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(XSurfaceElevated)
                                .tvFocusBorder(10)
                                .clickable { onStreamClick(s) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = s.name,
                                modifier = Modifier.weight(1f),
                                color = Color.White,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(Modifier.width(8.dp))
                            Icon(
                                Icons.Rounded.PlayCircle,
                                contentDescription = null,
                                tint = XBlue,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The lowered call's form of [FixtureRow], as SportsEventItemContent makes it. */
@JvmName("FixtureRowLowered")
internal fun FixtureRow(
    event: SportsEvent,
    isExpanded: Boolean,
    time: String,
    onToggle: () -> Unit,
    channels: List<LiveStream>,
    channelsLoading: Boolean,
    onOpenPlayer: (LiveStream) -> Unit,
    composer: Composer,
    changed: Int,
    changed1: Int,
) {
    // Wraps the private composable overload in a composable lambda, renaming isExpanded, time,
    // onToggle, channels and onOpenPlayer to its parameters, and runs it with the given composer
    // and changed flags.
    val content: @Composable () -> Unit = { FixtureRow(event, isExpanded, time, onToggle, channels, channelsLoading, onOpenPlayer) }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

/**
 * Draws one team's badge, name and score on a single line, with the name taking all space left
 * over.
 */
@Composable
private fun TeamLine(
    name: String,
    badge: String,
    score: String,
    live: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With no badge a 28 dp spacer stands in for the 20 dp image plus its 8 dp gap, so team
        // names line up whether or not a badge loads.
        if (badge.isNotBlank()) {
            AsyncImage(model = badge, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        } else {
            Spacer(Modifier.width(28.dp))
        }
        Text(
            name,
            color = Color.White,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // A blank score draws nothing, so fixtures not yet started show names only; live scores
        // use the brighter blue.
        if (score.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(
                score,
                color = if (live) XBlueBright else Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Draws one muted label followed by its value, which may wrap to at most two lines before being
 * cut off with an ellipsis.
 */
@Composable
private fun Detail(label: String, value: String) {
    Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.Top) {
        Text("$label: ", color = XMuted, fontSize = 12.sp)
        Text(
            value,
            color = Color(0xFFB9C2CE),
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
