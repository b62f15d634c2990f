package live.xproject.xplay.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import live.xproject.xplay.ui.theme.XBlueBright

private fun MutableState<List<MediaRouter.RouteInfo>>.castDialogRoutes(): List<MediaRouter.RouteInfo> = value

private fun MutableState<String>.castDialogSelected(): String = value

/** Reloads the enabled, non-default cast routes matching [selector] and the selected route id. */
private fun MediaRouter.castDialogRefresh(
    selector: MediaRouteSelector,
    routes: androidx.compose.runtime.MutableState<List<MediaRouter.RouteInfo>>,
    selected: androidx.compose.runtime.MutableState<String>,
) {
    routes.castDialogSetRoutes(this.routes.filter { r ->
        r.matchesSelector(selector) && r.isEnabled && !r.isDefaultOrBluetooth
    })
    // Holds the selected route's id even when that route is the default or a Bluetooth one
    // filtered out above, so it may match no listed route.
    selected.castDialogSetSelected(selectedRoute.id)
}

/**
 * Track selection dialog listing the supported audio and subtitle tracks.
 * Picking a row selects that track and dismisses the dialog.
 */
@OptIn(UnstableApi::class)
@Composable
private fun TracksSheet(player: ExoPlayer, onDismiss: () -> Unit) {
    val tracks = player.currentTracks
    // Unsupported groups are never listed.
    val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
    val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth()
                .background(Color(0xFF121826), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The audio header and spacer appear only with supported audio tracks; the subtitle
            // header always shows, with at least the "Off" row.
            if (audioGroups.isNotEmpty()) {
                Text("Audio", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                audioGroups.forEach { g ->
                    for (i in 0 until g.length) {
                        val f = g.getTrackFormat(i)
                        TrackRow(
                            f.label ?: f.language ?: "Audio ${i + 1}",
                            g.isTrackSelected(i),
                            { player.tracksSheetSelectAudio(g, i); onDismiss() },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            Text("Subtitles", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Checks every track of every supported text group, so a selection in any group
            // unmarks "Off".
            val anySelected = textGroups.any { gg -> (0 until gg.length).any { gg.isTrackSelected(it) } }
            // Shown as selected only when no track in any supported text group is selected; passes
            // a null group with index 0.
            TrackRow("Off", !anySelected, { player.tracksSheetSelectText(null, 0); onDismiss() })
            textGroups.forEach { g ->
                for (i in 0 until g.length) {
                    val f = g.getTrackFormat(i)
                    TrackRow(
                        f.label ?: f.language ?: "Subtitle ${i + 1}",
                        g.isTrackSelected(i),
                        { player.tracksSheetSelectText(g, i); onDismiss() },
                    )
                }
            }
        }
    }
}
