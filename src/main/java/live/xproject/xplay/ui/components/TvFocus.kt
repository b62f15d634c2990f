package live.xproject.xplay.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// Focus ring colour, also used for the focused element's shadow.
private val RING = Color(0xFF3AD1FF)

// Translucent fill behind focused small controls.
private val FILL = Color(0x403AD1FF)

/**
 * Android-TV focus affordance for a focusable composable. While focused, the element
 * scales up, casts a ring-coloured shadow and is outlined by a [RING] border.
 *
 * `.border()` is applied after `graphicsLayer`, so the ring follows the scaled, rounded shape.
 */
fun Modifier.tvFocus(corner: Int = 12): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    // A disposed element must not keep its focused look.
    DisposableEffect(Unit) { onDispose { focused = false } }
    // The scale is drawn only, so layout size is unchanged and a focused element overlaps its
    // neighbours by up to 18%.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.18f else 1f,
        label = "tvFocusScale",
    )
    // The ring radius is two more than corner; the default 12 gives 14 dp.
    val shape = RoundedCornerShape((corner + 2).dp)
    this.onFocusChanged { focused = it.isFocused }
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            // No elevation at rest, so unfocused elements cast no shadow.
            shadowElevation = if (focused) 14.dp.toPx() else 0f
            this.shape = shape
            // The shape only outlines the shadow; content is not clipped to the rounded corners.
            clip = false
            // The lift is its own cue: a ring-coloured shadow under the selected element.
            spotShadowColor = RING
            ambientShadowColor = RING
        }
        .border(if (focused) 5.dp else 0.dp, if (focused) RING else Color.Transparent, shape)
}

/**
 * The small-control variant of [tvFocus]: a translucent fill under the same ring,
 * with a smaller scale bump and no shadow.
 */
fun Modifier.tvFocusBorder(corner: Int = 12): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    DisposableEffect(Unit) { onDispose { focused = false } }
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.05f else 1f,
        label = "tvFocusBorderScale",
    )
    val shape = RoundedCornerShape(corner.dp)
    // Unlike tvFocus, the radius is exactly corner and scale() is used directly.
    this.onFocusChanged { focused = it.isFocused }
        .scale(scale)
        .background(if (focused) FILL else Color.Transparent, shape)
        .border(if (focused) 5.dp else 0.dp, if (focused) RING else Color.Transparent, shape)
}
