/*
 * Lets the user hide, restore, pin, unpin and reorder the categories of one content kind at a
 * time, picked from the tabs built from KINDS. Each time the kind changes, the categories are
 * loaded off the main thread and passed through ContentFilter with the kids-profile and one-time
 * adult flags. The hidden set and pinned list come from CategoryPrefs flows. The loaded list is
 * merged with the pinned list so pinned rows come first, and the rows are handed to categoryItems
 * together with both preference states. Leaving through the back button signals RefreshBus before
 * calling onBack.
 */
package live.xproject.xplay.ui.categories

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.prefs.CategoryPrefs
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Content kinds handled on this screen: preference key to tab label.
 */
private val KINDS = listOf("live" to "Live TV", "vod" to "Movies", "series" to "Series")

/**
 * The bump comes before onBack, so the refresh signal is already raised by the time the previous
 * screen is shown again.
 */
private fun goBack(onBack: () -> Unit) {
    // Nudge other screens to refresh so category changes made here take effect.
    RefreshBus.bump()
    onBack()
}

/**
 * Launches the suspending resetCategories overload on the screen's remembered scope, so the work
 * is cancelled if the screen leaves composition. The kind is the one selected when Reset was
 * clicked.
 */
private fun resetCategories(scope: CoroutineScope, prefs: CategoryPrefs, kind: String) {
    scope.launch { resetCategories(prefs, kind) }
}

@Composable
fun CategoriesScreen(onBack: () -> Unit) {
    val repo = ServiceLocator.xtream
    val prefs = ServiceLocator.categoryPrefs
    val scope = rememberCoroutineScope()

    // Indexes KINDS and starts at 0, which is "live". Tab clicks only assign indices from
    // KINDS.forEachIndexed, so KINDS[kindIndex] stays in range.
    var kindIndex by remember { mutableIntStateOf(0) }
    val kind = KINDS[kindIndex].first

    // Holds the filtered categories of the current kind. The effect below replaces the whole list,
    // and nothing else writes to it.
    var all by remember { mutableStateOf<List<Category>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Both flows start from empty defaults, so until the prefs emit, every row shows as visible
    // and unpinned. They switch to the new kind's flows when the tab changes.
    val hidden = prefs.hidden(kind).collectAsStateWithLifecycle(emptySet())
    val pinnedState = prefs.pinned(kind).collectAsStateWithLifecycle(emptyList())
    val pinned by pinnedState

    // Keyed on kind, so switching tabs cancels any load still running and starts a new one.
    // Setting loading first keeps the previous kind's list off screen until the new list is
    // assigned.
    LaunchedEffect(kind) {
        loading = true
        // loadCategories runs on Dispatchers.IO, and the code after it resumes on the
        // composition's dispatcher to write the state.
        val raw = withContext(Dispatchers.IO) { loadCategories(kind, repo) }
        // Parental controls: filter by the kids profile and the one-time adult permission;
        // a failed lookup counts as false.
        val kidsActive = runCatching { ServiceLocator.profiles.isActiveKids() }.getOrDefault(false)
        val adultOnce = runCatching { ServiceLocator.appPrefs.adultAllowedOnce() }.getOrDefault(false)
        // Only the filtered result is stored, so categories removed by the filter never get a row,
        // not even a hidden one.
        all = ContentFilter.categories(raw, kidsActive, adultOnce)
        loading = false
    }

    // Pinned rows at the top in chosen order, then the rest in their loaded order. Hidden are shown too
    // (dimmed, with a "Show" action) so they can be brought back.
    val ordered = remember(all, pinned) {
        // If two categories share an id, associateBy keeps the last one, so a pinned id resolves
        // to that row.
        val byId = all.associateBy { it.categoryId }
        // Stored ids with no loaded category are dropped here. For example, pinned ["7","3","9"]
        // with loaded ids 3, 5 and 7 gives pinned rows 7 then 3.
        val pinnedRows = pinned.mapNotNull { byId[it] }
        val pinnedIds = pinnedRows.map { it.categoryId }.toSet()
        // Continuing that example, the remaining rows are just 5, so the result is 7, 3, 5. Rows
        // whose ids are not pinned keep the order ContentFilter returned.
        pinnedRows + all.filterNot { it.categoryId in pinnedIds }
    }

    Column(
        Modifier.fillMaxSize().background(XBg).statusBarsPadding()
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Goes through goBack rather than onBack directly, so the refresh signal is raised on
            // this path.
            IconButton(onClick = { goBack(onBack) }, content = categoriesBackIcon)
            Text("Categories", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(
                "Reset",
                color = XMuted,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .tvFocusBorder(9)
                    .clickable { resetCategories(scope, prefs, kind) }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }

        // Kind tabs
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the label is used here; the preference key is read through kindIndex.
            KINDS.forEachIndexed { i, (_, label) ->
                val sel = i == kindIndex
                Text(
                    label,
                    color = if (sel) Color.White else XMuted,
                    fontSize = 13.sp,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (sel) XBlue else XSurfaceElevated)
                        .tvFocusBorder(20)
                        .clickable { kindIndex = i }
                        .padding(horizontal = 16.dp, vertical = 9.dp)
                )
            }
        }

        Text(
            "Hide the categories you never watch, and pin your favourites to the top.",
            color = XMuted, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
        )

        Box(Modifier.fillMaxSize()) {
            // The loading check comes first, so the empty message only shows once a load has
            // finished and left no rows.
            when {
                loading -> LoadingState()
                ordered.isEmpty() -> Text(
                    "No categories to show.", color = XMuted, fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(32.dp)
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The pin index is taken from the stored pinned list, not from the rows shown.
                    // Stored ids absent from this load still count there and in pinnedCount.
                    categoryItems(ordered, scope, prefs, kind, hidden, pinnedState)
                }
            }
        }
    }
}

/**
 * Draws one category as a stateless row; all changes go back through the callbacks. With
 * pinnedCount 3, the row at pinIndex 0 has Move up disabled and the row at 2 has Move down
 * disabled. onMove receives -1 for up and 1 for down.
 */
@Composable
internal fun CategoryRow(
    name: String,
    isHidden: Boolean,
    pinIndex: Int,          // -1 when not pinned
    pinnedCount: Int,
    onToggleHide: () -> Unit,
    onTogglePin: () -> Unit,
    onMove: (Int) -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(XSurface)
            .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            name,
            color = if (isHidden) XMuted else Color.White,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // Move actions — only for pinned rows (reorder among the pinned block).
        if (pinIndex >= 0) {
            IconAction(
                Icons.Rounded.ArrowUpward, "Move up",
                enabled = pinIndex > 0, onClick = { onMove(-1) }
            )
            IconAction(
                Icons.Rounded.ArrowDownward, "Move down",
                enabled = pinIndex < pinnedCount - 1, onClick = { onMove(1) }
            )
        }
        // The pin toggle is always shown. It is tinted XBlue when the row is pinned and XMuted
        // otherwise.
        IconAction(
            Icons.Rounded.PushPin,
            if (pinIndex >= 0) "Unpin" else "Pin to top",
            tint = if (pinIndex >= 0) XBlue else XMuted,
            onClick = onTogglePin
        )
        // A hidden row shows the crossed-out eye and the "Show" action, so the same button
        // restores it.
        IconAction(
            if (isHidden) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            if (isHidden) "Show" else "Hide",
            tint = if (isHidden) XMuted else Color.White,
            onClick = onToggleHide
        )
    }
}

/**
 * A 40 dp square target with a focus border. When disabled, clicks are ignored and the icon uses
 * XMuted at 35% alpha, whatever tint was passed.
 */
@Composable
private fun IconAction(
    icon: ImageVector,
    desc: String,
    tint: Color = Color.White,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .tvFocusBorder(10)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            icon, desc,
            tint = if (enabled) tint else XMuted.copy(alpha = 0.35f),
            modifier = Modifier.size(20.dp)
        )
    }
}
