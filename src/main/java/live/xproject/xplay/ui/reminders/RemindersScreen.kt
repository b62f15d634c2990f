/*
 * Shows the reminders held by the service locator's store as a list, with an empty-state hint when
 * there are none. The list comes from a flow that is collected with lifecycle awareness, so the
 * visible rows always follow the store's latest emission. Tapping a row's close button first
 * cancels that reminder's alarm and then removes it from the store in a coroutine. The row goes
 * away only when the store's flow emits the shorter list, not when the button is tapped.
 */
package live.xproject.xplay.ui.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import live.xproject.xplay.core.Reminders
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * Lists the programme reminders set from the TV guide. Cancelling one here
 * removes its scheduled alarm via [Reminders] and deletes it from the store.
 */
@Composable
fun RemindersScreen(onBack: () -> Unit) {
    // Collection starts from an empty list, so the empty-state message shows until the store's
    // first emission arrives; collection pauses while the lifecycle is below the started state.
    val reminders by ServiceLocator.reminders.reminders.collectAsStateWithLifecycle(initialValue = emptyList())
    // The scope is tied to this composition, so a removal still running when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The formatter is remembered so that it is built once rather than on every recomposition; it
    // keeps the default locale from first composition and formats in the device's default time
    // zone.
    val fmt = remember { SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()) }

    Column(modifier = Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }
            Text("Reminders", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // An empty list here may mean the store is empty or that the first emission has not
        // arrived yet.
        if (reminders.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No reminders. Long-press an upcoming programme in the TV guide to set one.",
                    color = XMuted, fontSize = 14.sp, modifier = Modifier.padding(32.dp),
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                // Keying by id keeps each row's identity stable when another reminder is removed;
                // Compose's lazy lists throw if two reminders share an id.
                items(reminders, key = { it.id }) { r ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)
                            .clip(RoundedCornerShape(14.dp)).background(XSurface).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.NotificationsActive, null, Modifier.size(22.dp), tint = XBlue)
                        Spacer(Modifier.width(12.dp))
                        // The weight lets the text column take only the width left over, so the
                        // close button stays on screen and long names get an ellipsis.
                        Column(Modifier.weight(1f)) {
                            Text(r.programme, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // atMillis is passed to Date, so it is read as milliseconds since the
                            // epoch.
                            Text("${r.channel}  -  ${fmt.format(Date(r.atMillis))}", color = XMuted, fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The alarm is cancelled at once on the main thread, while the store
                        // deletion runs later; the row stays until that deletion shows up in the
                        // flow.
                        IconButton(onClick = {
                            Reminders.cancel(context, r.id)
                            scope.launch { ServiceLocator.reminders.remove(r.id) }
                        }) { Icon(Icons.Rounded.Close, contentDescription = "Cancel reminder", tint = XMuted) }
                    }
                }
            }
        }
    }
}
