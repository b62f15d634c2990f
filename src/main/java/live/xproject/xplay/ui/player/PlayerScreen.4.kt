package live.xproject.xplay.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright

// Cast device picker dialog. It keeps the discovered routes and the selected
// route id in state, registers a media router callback, and lays out one row
// per route with a connect or disconnect action.
@Composable
private fun CastDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val router = remember { MediaRouter.getInstance(context) }
    val selector = remember {
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            .build()
    }
    var routes by remember { mutableStateOf<List<MediaRouter.RouteInfo>>(emptyList()) }
    // Read now so the first frame shows the current selection before the effect runs.
    var selectedId by remember { mutableStateOf(router.selectedRoute.id) }

    // Keyed on Unit so the callback is registered once per dialog, not on every recomposition.
    DisposableEffect(Unit) {
        // Re-reads the available routes and the currently selected route.
        fun refresh() {
            routes = router.routes.filter {
                // Default and Bluetooth routes stay listed even though they don't match the Cast
                // selector, so playback can be moved back to the device. Disabled routes are
                // always dropped.
                it.isEnabled && (it.matchesSelector(selector) || it.isDefault || it.isBluetooth)
            }
            selectedId = router.selectedRoute.id
        }
        val callback = object : MediaRouter.Callback() {
            override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
            override fun onRouteSelected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = refresh()
            override fun onRouteUnselected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = refresh()
        }
        // Active scanning runs for as long as this callback is registered, which is the dialog's
        // lifetime.
        router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        // Callbacks fire only on later changes, so this first call fills the list at once instead
        // of showing "Searching" until a route changes.
        refresh()
        // Removing the callback stops the active scan and keeps a closed dialog from writing to
        // its state.
        onDispose { router.removeCallback(callback) }
    }

    // Null when the selected route was filtered out, for example because it is disabled, so the
    // footer is hidden in that case.
    val connected = routes.firstOrNull { it.id == selectedId }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Color(0xFF121826), RoundedCornerShape(16.dp))
                .padding(18.dp)
        ) {
            Text("Cast to", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            if (routes.isEmpty()) {
                Text(
                    "Searching for devices...", color = Color(0xFFB9C4DC),
                    fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp),
                )
            }
            routes.forEach { route ->
                val isConnected = route.id == selectedId
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .tvFocusBorder(10)
                        .clickable {
                            // Neither branch updates state directly; the new selection arrives
                            // through onRouteSelected or onRouteUnselected, which call refresh().
                            if (isConnected) router.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
                            else router.selectRoute(route)
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Cast, null, modifier = Modifier.size(22.dp),
                        tint = if (isConnected) XBlue else Color(0xFFB9C4DC),
                    )
                    Spacer(Modifier.width(12.dp))
                    // The weight pushes "Disconnect" to the row's end.
                    Text(
                        route.name, color = if (isConnected) Color.White else Color(0xFFB9C4DC),
                        fontSize = 15.sp, modifier = Modifier.weight(1f),
                    )
                    if (isConnected) {
                        Text("Disconnect", color = Color(0xFFFF7A7A), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            if (connected != null) {
                Spacer(Modifier.height(6.dp))
                Text("Connected to ${connected.name}", color = Color(0xFF8A96B2), fontSize = 11.sp)
            }
        }
    }
}
