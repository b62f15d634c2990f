/*
 * Builds the app's main screen: a header row with the logo, an optional news ticker and square
 * action buttons, then the top tab strip, three banners and a content area that shows one screen
 * for the selected tab. HomeScreen owns the selected tab as a saved Int ordinal and hands a setter
 * to TopTabs, while the content `when` reads the same value. Tab clicks therefore flow up through
 * onSelect and come back down as new content. Only onOpenSports and onOpenSearch are wired to
 * buttons here; every other callback is passed through to the per-tab screens. Two BackHandlers
 * split back-press behaviour by tab, and a keyed LaunchedEffect times out the exit confirmation.
 */
package live.xproject.xplay.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.SyncManager
import live.xproject.xplay.ui.components.NewsTicker
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.live.LiveScreen
import live.xproject.xplay.ui.mylist.MyListScreen
import live.xproject.xplay.ui.series.SeriesScreen
import live.xproject.xplay.ui.settings.SettingsScreen
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.vod.VodScreen

/** Main shell: header row, top tabs and the content of the selected tab. */
@Composable
fun HomeScreen(
    onOpenPlayer: () -> Unit,
    onOpenVod: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onOpenCatchup: (streamId: Int, epgChannelId: String) -> Unit,
    onOpenMultiview: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenVpn: () -> Unit,
    onOpenAccounts: () -> Unit,
    onOpenReminders: () -> Unit,
    onOpenCategories: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSports: () -> Unit,
    onSwitchProfile: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Storing the ordinal as an Int lets rememberSaveable keep it across configuration changes
    // without a custom saver. Tab.entries[selectedTab] below turns it back into a tab, so
    // reordering the enum makes a restored index point at a different tab.
    var selectedTab by rememberSaveable { mutableIntStateOf(Tab.LIVE.ordinal) } // Tab.ordinal persisted
    // Captured once for the toasts and for the Activity cast in the back handler; the refresh
    // click lambda reuses it too.
    val ctx = LocalContext.current
    // Press back twice to leave the app.
    var backArmed by remember { mutableStateOf(false) }
    // From any other tab, back returns to Live; only from Live does it arm the exit-confirm.
    androidx.activity.compose.BackHandler(enabled = selectedTab != Tab.LIVE.ordinal) {
        // Disarming here means a back press that returned from another tab never counts as the
        // first of the two exit presses.
        selectedTab = Tab.LIVE.ordinal; backArmed = false
    }
    // The two handlers have complementary enabled flags, so exactly one of them is active on any
    // tab.
    androidx.activity.compose.BackHandler(enabled = selectedTab == Tab.LIVE.ordinal) {
        // The second press finishes only if the context is an Activity; otherwise the safe cast
        // makes it a no-op.
        if (backArmed) (ctx as? android.app.Activity)?.finish()
        else {
            // Setting the flag changes the key of the LaunchedEffect below, which starts the reset
            // timer.
            backArmed = true
            android.widget.Toast.makeText(ctx, "Press back again to leave", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    // When backArmed becomes true, a coroutine waits 2500 ms and clears it; if the key changes
    // first, that coroutine is cancelled. Example: back at 0 s arms and back at 1.5 s exits, but
    // back at 0 s and again at 3 s only arms again, because the flag was cleared at 2.5 s.
    LaunchedEffect(backArmed) { if (backArmed) { kotlinx.coroutines.delay(2500); backArmed = false } }
    // Keyed on Unit, so SyncManager.start() runs each time HomeScreen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { SyncManager.start() }
    // Decides the larger header sizes used on TV: 52 dp buttons instead of 42 dp and 27 dp icons
    // instead of 22 dp.
    val tv = isTv()
    Column(
        Modifier
            .fillMaxSize()
            .background(XBg)
            .statusBarsPadding()
            .then(if (tv) Modifier.padding(horizontal = 28.dp, vertical = 16.dp) else Modifier),
    ) {
        // The logo is capped at 240 dp wide, a weighted middle slot follows, and the buttons sit
        // after it so they are pushed to the right edge.
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            XPlayLogo(height = 44.dp, fontSize = 22.sp, modifier = Modifier.widthIn(max = 240.dp))
            Spacer(Modifier.width(12.dp))
            val rss = live.xproject.xplay.ui.theme.BrandState.rssUrl
            val news = live.xproject.xplay.ui.theme.BrandState.rssText
            // The ticker appears if either an RSS URL or static text is present, and it receives
            // both values, either of which may be null. When neither exists, a Spacer with the
            // same weight keeps the buttons right-aligned.
            if (rss != null || news != null)
                NewsTicker(rssUrl = rss, infoText = news, modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            // The sports button and its trailing spacer are emitted only while sportsOn is true;
            // otherwise the header shows just refresh and search.
            if (live.xproject.xplay.ui.theme.BrandState.sportsOn) {
                Box(Modifier.size(if (tv) 52.dp else 42.dp)
                    .clip(RoundedCornerShape(11.dp)).background(XSurface).tvFocusBorder(11).clickable(onClick = onOpenSports),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.SportsSoccer, stringResource(R.string.sports_title),
                        tint = XBlue, modifier = Modifier.size(if (tv) 27.dp else 22.dp))
                }
                Spacer(Modifier.width(8.dp))
            }
            Box(Modifier.size(if (tv) 52.dp else 42.dp)
                .clip(RoundedCornerShape(11.dp)).background(XSurface).tvFocusBorder(11).clickable {
                // Bumps RefreshBus first, then runs refreshSources with the app prefs in a new
                // IO-dispatcher scope. That scope has no parent, so the work is not cancelled when
                // this screen leaves composition. The toast shows at once, before refreshSources
                // finishes.
                live.xproject.xplay.core.RefreshBus.bump()
                // Read at click time and handed into the coroutine.
                val ap = live.xproject.xplay.core.ServiceLocator.appPrefs
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { refreshSources(ap) }
                android.widget.Toast.makeText(ctx, "Refreshing", android.widget.Toast.LENGTH_SHORT).show()
            }, contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Refresh, "Refresh", tint = XBlue, modifier = Modifier.size(if (tv) 27.dp else 22.dp))
            }
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(if (tv) 52.dp else 42.dp)
                .clip(RoundedCornerShape(11.dp)).background(XSurface).tvFocusBorder(11).clickable(onClick = onOpenSearch), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Search, "Search", tint = XBlue, modifier = Modifier.size(if (tv) 27.dp else 22.dp))
            }
        }
        // TopTabs reports the clicked index, and this lambda writes it into the saved state, which
        // recomposes the content box below.
        TopTabs(selectedIndex = selectedTab, onSelect = { selectedTab = it })
        // The banners sit between the tabs and the content in this fixed order; the weighted
        // content box takes whatever height they leave.
        UpdateBanner()
        TrialBanner()
        ExpiryBanner()

        // Content of the selected tab.
        Box(Modifier.weight(1f)) {
            // Indexes entries by the saved ordinal, so a value outside the entries range would
            // throw here.
            when (Tab.entries[selectedTab]) {
                Tab.LIVE -> LiveScreen(
                    onOpenPlayer = onOpenPlayer,
                    onOpenCatchup = onOpenCatchup,
                    onOpenMultiview = onOpenMultiview,
                    onOpenGuide = onOpenGuide,
                )
                // Vod's recent-item play reuses the same player callback that Live uses.
                Tab.VOD -> VodScreen(onOpenMovie = onOpenVod, onPlayRecent = onOpenPlayer)
                Tab.SERIES -> SeriesScreen(onOpenSeries = onOpenSeries)
                Tab.MYLIST -> MyListScreen(
                    onOpenPlayer = onOpenPlayer, onOpenVod = onOpenVod, onOpenSeries = onOpenSeries,
                    onOpenRecordings = onOpenRecordings, onOpenDownloads = onOpenDownloads,
                )
                Tab.SETTINGS -> SettingsScreen(
                    onSwitchProfile = onSwitchProfile,
                    onOpenVpn = onOpenVpn,
                    onOpenAccounts = onOpenAccounts,
                    onOpenReminders = onOpenReminders,
                    onOpenCategories = onOpenCategories,
                    onLoggedOut = onLoggedOut,
                )
            }
        }
    }
}

// Icon + single-line text label per tab, sharing the row width equally.
@Composable
private fun TopTabs(selectedIndex: Int, onSelect: (Int) -> Unit) {
    val tv = isTv()
    // TV: move D-pad focus to the active tab; keyed on tv so it re-runs if that changes.
    val tabFocus = androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }
    // The FocusRequester is attached only to the selected tab's modifier, so the request lands on
    // the active tab, and runCatching swallows any exception from requestFocus. Selecting another
    // tab does not re-run this effect, so after the first request focus follows the user's D-pad
    // moves.
    androidx.compose.runtime.LaunchedEffect(tv) {
        if (tv) runCatching { tabFocus.requestFocus() }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Tab.entries.forEachIndexed { idx, tab ->
            val selected = idx == selectedIndex
            // Used both as the icon's content description and as the visible text.
            val label = stringResource(tab.labelRes)
            // Giving every tab weight(1f) splits the row equally after the 8 dp gaps. The selected
            // tab gets the blue fill and white content; the others use the surface colour with
            // muted icon and text.
            Row(
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) XBlue else XSurface)
                    .tvFocusBorder(12)
                    .then(if (selected) Modifier.focusRequester(tabFocus) else Modifier)
                    .clickable { onSelect(idx) }
                    .padding(horizontal = 4.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    tab.icon, contentDescription = label, modifier = Modifier.size(20.dp),
                    tint = if (selected) Color.White else XMuted,
                )
                Spacer(Modifier.width(6.dp))
                // maxLines = 1 keeps a long label from wrapping to a second line within its equal
                // share of the width.
                Text(
                    label,
                    color = if (selected) Color.White else XMuted,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Lays the tabs out in a bottom-bar style: spaced evenly on a surface background, padded above the
 * system navigation bar, each shown as an icon over a small label. Unlike TopTabs it attaches no
 * FocusRequester, so it never moves D-pad focus to the selected tab by itself.
 */
@Composable
private fun BottomBar(selectedIndex: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(XSurface)
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tab.entries.forEachIndexed { idx, tab ->
            val selected = idx == selectedIndex
            val label = stringResource(tab.labelRes)
            // tvFocusBorder + clickable make each tab D-pad focusable
            // so the bar is reachable and operable by TV remote
            Column(
                Modifier.clip(RoundedCornerShape(14.dp)).tvFocusBorder(14)
                    .clickable { onSelect(idx) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The selected icon box grows from 40 to 42 dp and gets a blue rounded fill;
                // unselected boxes are transparent, so only their icon shows.
                Box(
                    Modifier
                        .size(if (selected) 42.dp else 40.dp)
                        .background(
                            if (selected) XBlue else Color.Transparent,
                            RoundedCornerShape(12.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        tab.icon,
                        contentDescription = label,
                        modifier = Modifier.size(24.dp),
                        tint = if (selected) Color.White else XMuted,
                    )
                }
                Spacer(Modifier.height(3.dp))
                // No maxLines here, so a long label can wrap and make that tab taller than the
                // others.
                Text(
                    label,
                    color = if (selected) Color.White else XMuted,
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
