package live.xproject.xplay.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright

// EPG progress bar: the current programme's start and end times, its title and a
// progress fill, followed by the list of upcoming programmes.
@Composable
private fun EpgBar(programme: PlayerProgramme, upcoming: List<PlayerProgramme>) {
    // Kept across recompositions. It uses the device's default time zone.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Read only when this recomposes, so the bar does not advance on its own. Times are epoch
    // seconds, hence the ×1000 for Date.
    val nowSec = System.currentTimeMillis() / 1000L
    // Zero-length or inverted slots give an empty bar rather than dividing by zero or going
    // negative. Example: start 1000, stop 4600, now 2800 gives 1800/3600 = 0.5, and the result is
    // clamped to 0..1 outside the slot.
    val progress = if (programme.stop > programme.start) {
        (((nowSec - programme.start).toFloat()) / (programme.stop - programme.start).toFloat())
            .coerceIn(0f, 1f)
    } else 0f
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fmt.format(Date(programme.start * 1000L)), color = XBlueBright, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            // The weighted title takes the leftover width, keeping both times visible. Blank
            // titles show "-".
            Text(programme.title.ifBlank { "-" }, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(fmt.format(Date(programme.stop * 1000L)), color = Color(0xFFB9C4DC), fontSize = 11.sp)
        }
        Box(
            modifier = Modifier.padding(top = 5.dp).fillMaxWidth().height(3.dp)
                .background(Color(0x33FFFFFF), RoundedCornerShape(2.dp))
        ) {
            // The fill fraction is the clamped progress, so it never overflows the track.
            Box(
                modifier = Modifier.fillMaxWidth(progress).height(3.dp)
                    .background(XBlue, RoundedCornerShape(2.dp))
            )
        }
        if (upcoming.isNotEmpty()) {
            Text("Coming up", modifier = Modifier.padding(top = 8.dp), color = XBlueBright, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            for (p in upcoming) {
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(fmt.format(Date(p.start * 1000L)), color = Color(0xFF8A96B2), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp))
                    Text(p.title.ifBlank { "-" }, color = Color(0xFF8A96B2), fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
