/*
 * Draws a 16:9 rounded tile with a centred plus icon inside a lazy grid cell. Clicking it only
 * sets the shared showPicker flag to true; the code that owns that state must show the picker and
 * later clear the flag.
 */
package live.xproject.xplay.ui.multiview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import live.xproject.xplay.R
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.xBlue
import live.xproject.xplay.ui.theme.xSurface

/** "Add a channel" tile; opens the channel picker when clicked. */
internal class AddTileItem(private val showPicker: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Modifier order matters here: clip comes before background, so the surface fill takes the
        // 10 dp rounded corners. The click area covers the whole tile.
        Box(
            Modifier
                .fillMaxWidth().aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp)).background(xSurface)
                .tvFocusBorder(10)
                .clickable { showPicker.value = true },
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from a string resource, so screen readers announce a localized name
            // for the icon.
            Icon(
                Icons.Rounded.Add, contentDescription = stringResource(R.string.multiview_add),
                tint = xBlue, modifier = Modifier.size(30.dp),
            )
        }
    }
}
