/*
 * Shared screen pieces: a centred loading spinner, an error message with a Retry button, an
 * empty-state title and message, a rounded image box, a scrolling row of category chips, and the
 * brand logo with its name. None keeps state of its own. Each draws only from its arguments,
 * except XPlayLogo, which reads BrandState whenever it composes. Clicks go straight to the
 * callbacks passed in, so the callers own all navigation and selection.
 */
package live.xproject.xplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/**
 * Fills all the space it is given and centres an accent-coloured indicator. Inside a weighted
 * column it takes the remaining height.
 */
@Composable
fun LoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = XBlue) }
}

/** A message with a Retry button. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    // Fills its parent and centres the message and button vertically, 24 dp in from every edge.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // Clip comes first, so the background and the click ripple keep the 12 dp rounded corners.
        // Padding comes after clickable, so the padded area around the label can be tapped too.
        Box(Modifier.clip(RoundedCornerShape(12.dp)).background(XBlue).tvFocusBorder(12).clickable(onClick = onRetry)
            .padding(horizontal = 22.dp, vertical = 10.dp)) { Text("Retry", color = Color.White, fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * Unlike the two states above, this fills only the width, so it sits at the top of its parent
 * instead of in the middle.
 */
@Composable
fun EmptyState(title: String, message: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(message, color = XMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** A poster or logo from a URL, on a surface-coloured box while it loads or when there is none. */
@Composable
fun PosterImage(url: String?, modifier: Modifier, corner: Int = 10, contentScale: ContentScale = ContentScale.Crop) {
    // The corner is given in whole dp, and the default of 10 gives 10 dp.
    val shape = RoundedCornerShape(corner.dp)
    // The box is clipped before it is painted, so the surface colour and the image share the
    // rounded corners. The caller's modifier has to give the box a size, because the image only
    // fills the box.
    Box(modifier.clip(shape).background(XSurfaceElevated)) {
        // A null or blank URL draws no image, and the box shows just the surface colour.
        if (!url.isNullOrBlank()) AsyncImage(model = url, contentDescription = null, contentScale = contentScale, modifier = Modifier.fillMaxSize())
    }
}

/** A row of category chips; the selected one is filled with the accent. */
@Composable
fun CategoryChips(categories: List<Category>, selected: String?, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // Chips are 8 dp apart, with 6 dp at each end of the row.
    LazyRow(modifier, contentPadding = PaddingValues(horizontal = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by categoryId keeps a chip's identity when the list changes. A repeated id in the
        // list makes the lazy row throw.
        items(categories, key = { it.categoryId }) { c ->
            val sel = c.categoryId == selected
            // A null selected matches no chip, so every chip is drawn unfilled.
            Box(Modifier.clip(RoundedCornerShape(18.dp)).background(if (sel) XBlue else XSurface).tvFocusBorder(18)
                .clickable { onSelect(c.categoryId) }.padding(horizontal = 14.dp, vertical = 8.dp)) {
                // One line only, so every chip keeps the same height.
                Text(c.name, color = if (sel) Color.White else XMuted, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

/** The brand's logo and name; the name alone when no logo is set. */
@Composable
fun XPlayLogo(height: Dp, fontSize: TextUnit, modifier: Modifier = Modifier) {
    // The row is fixed at the given height. The logo may be at most twice as wide as it is high,
    // so at 56 dp it is capped at 112 dp, plus an 8 dp gap before the name.
    androidx.compose.foundation.layout.Row(modifier.height(height), verticalAlignment = Alignment.CenterVertically) {
        BrandState.logoUrl?.let { logo ->
            AsyncImage(model = logo, contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.height(height).widthIn(max = height * 2).padding(end = 8.dp))
        }
        // Without a brand name this falls back to "XPlay", drawn in the accent colour.
        Text(BrandState.appName ?: "XPlay", color = XBlue, fontSize = fontSize, fontWeight = FontWeight.Black, maxLines = 1)
    }
}
