package live.xproject.xplay.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlueBright

/**
 * Report dialog: shows the channel name, lists the report reasons and hands
 * the key of the picked reason to [onPick].
 */
@Composable
fun ReportDialog(channel: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // The 420dp cap comes before verticalScroll, so a long reason list scrolls inside that
        // height instead of growing the dialog. Padding comes after the scroll, so it scrolls with
        // the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF121826), RoundedCornerShape(16.dp))
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            Text("What is wrong?", color = XBlueBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            // A long channel name is cut to one line with an ellipsis.
            Text(
                channel,
                color = Color(0xFF8A96B2),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            // Each REASONS entry destructures as (key, label). Only the key goes to onPick, and
            // the list order is the display order.
            StreamReport.REASONS.forEach { (reason, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusBorder(10)
                        .clickable { onPick(reason) }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = Color(0xFFE8EDF5), fontSize = 15.sp, modifier = Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Your provider sees this, along with the channel name.",
                color = Color(0xFF8A96B2),
                fontSize = 11.sp,
            )
        }
    }
}
