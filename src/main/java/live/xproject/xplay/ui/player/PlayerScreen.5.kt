package live.xproject.xplay.ui.player

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import java.util.Locale

private fun selectAudio(player: ExoPlayer, group: Tracks.Group, trackIndex: Int) {
    // Keeps the other selection parameters and replaces only the override for this track type.
    player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setOverrideForType(
            TrackSelectionOverride(
                group.mediaTrackGroup,
                trackIndex,
            ),
        )
        .build()
}

// A null group turns subtitles off.
private fun selectText(player: ExoPlayer, group: Tracks.Group?, trackIndex: Int) {
    // Passing false here turns text tracks back on after an earlier off, before the override
    // applies.
    val builder = player.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, group == null)
    if (group != null) {
        // Replaces any earlier text override, so only one subtitle track is forced at a time.
        builder.setOverrideForType(
            TrackSelectionOverride(
                group.mediaTrackGroup,
                trackIndex,
            ),
        )
    }
    player.trackSelectionParameters = builder.build()
}

/**
 * Compact LIVE badge. The dot is red while playing and grey otherwise;
 * it is fully circular and uses solid colors (no alpha).
 */
@Composable
internal fun LiveBadge(isPlaying: Boolean) {
    val fg = Color.White
    val bg = Color(0x33FF5A5A)
    val dotColor = if (isPlaying) Color(0xFFFF5A5A) else Color(0xFF8A96B2)
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(dotColor, CircleShape),
        )
        Spacer(Modifier.width(6.dp))
        Text("LIVE", color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

internal fun buildMediaItem(play: PlayItem): MediaItem {
    // Offline items and types other than vod or series play the URL as is, with no sidecar
    // subtitles.
    val isVodLike = !play.offline && (play.contentType == "vod" || play.contentType == "series")
    if (!isVodLike) return MediaItem.fromUri(play.url)

    val marker = "/tv/"
    val idx = play.url.indexOf(marker)
    // Zero also falls back, so a URL that begins with the marker gets no subtitles.
    if (idx <= 0) return MediaItem.fromUri(play.url)

    val subBase = play.url.substring(0, idx + marker.length) + "subs.php"
    // Insertion order keeps English first, and a device language of "en" is not added twice.
    val langs = LinkedHashSet<String>()
    langs.add("en")
    val device = Locale.getDefault().language.lowercase(Locale.ROOT)
    if (device.isNotEmpty() && device != "en") langs.add(device)

    val configs = ArrayList<MediaItem.SubtitleConfiguration>()
    for (lang in langs) {
        val qs = if (play.contentType == "series") {
            // An episodeId of "12_3_7" sends s=3 and e=7. With fewer than three parts that
            // language is skipped.
            val parts = play.episodeId?.split("_") ?: emptyList()
            if (parts.size < 3) continue
            "type=series&id=${play.contentId}&s=${parts[1]}&e=${parts[2]}&lang=$lang"
        } else {
            "type=movie&id=${play.contentId}&lang=$lang"
        }
        // Uses the English display name, or the upper-cased code when no name is known.
        val label = Locale(lang).getDisplayLanguage(Locale.ENGLISH).ifEmpty { lang.uppercase(Locale.ROOT) }
        configs.add(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse("$subBase?$qs"))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage(lang)
                .setLabel(label)
                .build()
        )
    }
    // Every series language can be skipped when episodeId is null or malformed.
    if (configs.isEmpty()) return MediaItem.fromUri(play.url)
    return MediaItem.Builder().setUri(play.url).setSubtitleConfigurations(configs).build()
}

@Composable
private fun TrackRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .tvFocusBorder(10)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(
                    if (selected) XBlue else Color(0x33FFFFFF),
                    CircleShape,
                ),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = if (selected) Color.White else Color(0xFFB9C4DC),
            fontSize = 14.sp,
        )
    }
}
