package live.xproject.xplay.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import live.xproject.xplay.ui.components.XpIndication

private val DefaultBg = Color(0xFF0B0F17)
private val DefaultSurface = Color(0xFF161C27)
private val DefaultSurfaceElevated = Color(0xFF1F2735)
private val DefaultBlue = Color(0xFF2B6FF0)
private val DefaultBlueBright = Color(0xFF4C8DFF)
private val DefaultText = Color(0xFFE8EDF5)
private val DefaultMuted = Color(0xFF8A94A6)

// The app's colours. They are state, so a brand applied later recolours every screen that reads them.
var XBg by mutableStateOf(DefaultBg); private set
var XSurface by mutableStateOf(DefaultSurface); private set
var XSurfaceElevated by mutableStateOf(DefaultSurfaceElevated); private set
var XBlue by mutableStateOf(DefaultBlue); private set
var XBlueBright by mutableStateOf(DefaultBlueBright); private set
var XText by mutableStateOf(DefaultText); private set
var XMuted by mutableStateOf(DefaultMuted); private set

/** The accent and surface colours under the names some screens use. */
@get:JvmName("getAccentAlias") val xBlue: Color get() = XBlue
@get:JvmName("getSurfaceAlias") val xSurface: Color get() = XSurface

/** Sets the accent; without a second accent a lighter shade of the first is used. Null restores the default. */
fun setBrandAccent(accent: Color?, accent2: Color? = null) {
    XBlue = accent ?: DefaultBlue
    XBlueBright = accent2 ?: accent?.let { lerp(it, Color.White, 0.25f) } ?: DefaultBlueBright
}

/** Sets the page, surface and text colours; each null restores its default. */
fun setBrandTheme(bg: Color?, surface: Color?, surface2: Color?, text: Color?, muted: Color?) {
    XBg = bg ?: DefaultBg
    XSurface = surface ?: DefaultSurface
    XSurfaceElevated = surface2 ?: DefaultSurfaceElevated
    XText = text ?: DefaultText
    XMuted = muted ?: DefaultMuted
}

@Composable
fun XPlayTheme(content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = XBlue, onPrimary = Color.White, secondary = XBlueBright,
        background = XBg, onBackground = XText, surface = XSurface, onSurface = XText,
        surfaceVariant = XSurfaceElevated, onSurfaceVariant = XMuted,
    )
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalIndication provides XpIndication, content = content)
    }
}
