/*
 * Draws one date chip in a lazy row, reading the date string at index i and comparing it with the
 * state's selected date. The label comes from dayLabel, which gets the state's days list and both
 * formatters, and a tap hands the date to the view model through SelectDateAction.
 */
package live.xproject.xplay.ui.sports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

internal class DateItemContent(
    private val items: List<String>, private val isoFmt: SimpleDateFormat, private val dayFmt: SimpleDateFormat,
    private val vm: SportsViewModel, private val state: State<SportsState>,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // The index must lie within items, or the lookup throws.
        val d = items[i]
        // Reading state.value here makes the chip recompose when the selection changes; it is a
        // plain string comparison, so a chip is highlighted only when the selected date uses
        // exactly the same text as the item.
        val selected = state.value.selectedDate == d
        // Selection switches the text colour, weight and background together; clip comes before
        // background so the fill takes the 20 dp rounded shape, and padding comes last so the
        // clickable area includes it.
        Text(
            text = dayLabel(d, state.value.days, isoFmt, dayFmt),
            color = if (selected) Color.White else XMuted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(if (selected) XBlue else XSurfaceElevated)
                .tvFocusBorder(20)
                .clickable(onClick = SelectDateAction(vm, d))
                .padding(horizontal = 16.dp, vertical = 9.dp),
        )
    }
}
