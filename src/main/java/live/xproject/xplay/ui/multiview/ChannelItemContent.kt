/*
 * Draws one row of the channel picker from an index into a fixed list of channels. The list and
 * the pick callback come in through the constructor, and invoke reads the item at the given index
 * and builds the row. A click anywhere on the row hands that channel to onPick.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XSurface

// One picker row: icon, name and an add icon; clicking it passes the
// channel to onPick.
internal class ChannelItemContent(
    private val items: List<LiveStream>,
    private val onPick: (LiveStream) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. Size the lazy list from this same list, or this lookup
        // will throw.
        val ch = items[index]
        // Modifier order matters here. Clip comes before background so the surface has rounded
        // corners. Padding comes last, so the click and focus area covers the padding too.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(XSurface)
                .tvFocusBorder(10)
                .clickable { onPick(ch) }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PosterImage(ch.streamIcon, Modifier.size(38.dp), 6, ContentScale.Fit)
            Spacer(Modifier.width(10.dp))
            // The weight gives the name all the width the icon and spacer leave over, so the add
            // icon stays at the right edge. A long name is cut to one line.
            Text(ch.name, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f), maxLines = 1)
            Icon(Icons.Rounded.Add, null, tint = XBlue, modifier = Modifier.size(22.dp))
        }
    }
}
