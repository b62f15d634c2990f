package live.xproject.xplay.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.xBlue

// The failure panel shown when playback cannot continue. It draws the logo,
// the channel name and message, and the retry, report and back buttons.
@Composable
fun PlaybackFailed(message: String, channel: String, showReport: Boolean, onRetry: () -> Unit, onReport: () -> Unit, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0xFF0A0E17)), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            XPlayLogo(height = 64.dp, fontSize = 26.sp)
            Spacer(Modifier.height(22.dp))
            // One line with an ellipsis keeps a long channel name from pushing the buttons down.
            Text(channel, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(8.dp))
            Text(message, color = Color(0xFFB9C4DC), fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(22.dp))
            // spacedBy puts 12.dp only between buttons that are present, so hiding the report
            // button leaves no extra gap.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Modifier order matters here. Background and clickable come before padding, so
                // the fill and the click target both cover the padded area, not just the label.
                // The same order is used on the other two buttons.
                Box(Modifier.background(xBlue, RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onRetry).padding(horizontal = 22.dp, vertical = 12.dp)) {
                    Text("Try again", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // When showReport is false, the button is not composed at all, rather than drawn
                // disabled.
                if (showReport) {
                    // 0x22FFFFFF is white at low alpha, a faint tint over the dark backdrop that
                    // marks secondary actions.
                    Box(Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onReport).padding(horizontal = 22.dp, vertical = 12.dp)) {
                        Text("Tell my provider", color = Color.White, fontSize = 15.sp)
                    }
                }
                Box(Modifier.background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onBack).padding(horizontal = 22.dp, vertical = 12.dp)) {
                    Text("Back", color = Color.White, fontSize = 15.sp)
                }
            }
        }
    }
}
