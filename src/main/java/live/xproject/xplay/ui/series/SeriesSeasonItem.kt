/*
 * Draws one season chip in a lazy list of season labels. The label at the given index is parsed to
 * a number and compared with the shared selected-season state to choose highlighted or muted
 * colors. Clicking a chip writes its number into that state, and every chip that reads it
 * recomposes.
 */
package live.xproject.xplay.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.R
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurfaceElevated

internal class SeriesSeasonItem(
    private val items: List<String>,
    private val selectedSeason: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val seasonKey = items[index]
        // Non-numeric season labels fall back to season 0
        val seasonNumber = seasonKey.toIntOrNull() ?: 0
        // Labels that parse to the same number are all highlighted together, such as "1" and "01".
        // Non-numeric labels all read as 0, so they are highlighted when season 0 is selected.
        val selected = seasonNumber == selectedSeason.intValue
        Box(
            modifier = Modifier.background(
                if (selected) XBlue else XSurfaceElevated,
                RoundedCornerShape(20.dp),
            ).tvFocusBorder(20).clickable {
                selectedSeason.intValue = seasonNumber
            }.padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = stringResource(R.string.season, seasonNumber),
                color = if (selected) Color.White else XMuted,
                fontSize = 13.sp,
            )
        }
    }
}
