/*
 * Holds app-wide branding in Compose snapshot state, so composables reading these fields recompose
 * when the values change. preload sets the theme and colours that are already parsed, while apply
 * reads a RemoteConfig, parses its colour strings and turns blank strings into null. Both pass the
 * accent and palette colours on to setBrandAccent and setBrandTheme.
 */
package live.xproject.xplay.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import live.xproject.xplay.data.model.RemoteConfig

/**
 * Branding state applied from the [RemoteConfig]; blank or missing values stay null.
 */
object BrandState {
    /**
     * Setters are private, so only preload and apply change these values.
     */
    var appName by mutableStateOf<String?>(null); private set
    var tagline by mutableStateOf<String?>(null);  private set
    var accent  by mutableStateOf<Color?>(null);   private set
    var logoUrl by mutableStateOf<String?>(null);  private set
    var loginBgUrl by mutableStateOf<String?>(null); private set
    var rssUrl by mutableStateOf<String?>(null); private set
    var rssText by mutableStateOf<String?>(null); private set
    var sportsOn by mutableStateOf(false); private set
    var supportUrl by mutableStateOf<String?>(null); private set
    var theme   by mutableStateOf<String?>(null);  private set

    // Unparsable colour strings yield null.
    private fun parse(v: String): Color? = try { Color(android.graphics.Color.parseColor(v.trim())) } catch (_: Throwable) { null }
    /**
     * Null or blank input returns null without attempting a parse.
     */
    private fun hex(v: String?): Color? = if (v.isNullOrBlank()) null else parse(v)

    // Applies theme and colours directly, without a full config.
    fun preload(theme: String?, accent: Color?, accent2: Color?, bg: Color?,
                surface: Color?, surface2: Color?, text: Color?, muted: Color?) {
        this.theme = theme
        this.accent = accent
        setBrandAccent(accent, accent2)
        setBrandTheme(bg, surface, surface2, text, muted)
    }

    fun apply(cfg: RemoteConfig) {
        appName = cfg.appName.ifBlank { null }
        tagline = cfg.tagline?.ifBlank { null }
        // Accent skips the blank check, but a blank string fails parseColor and still ends up
        // null.
        val a = cfg.accent?.let(::parse)
        val a2 = hex(cfg.accent2)
        accent = a
        setBrandAccent(a, a2)
        theme = cfg.theme?.ifBlank { null }
        setBrandTheme(hex(cfg.cBg), hex(cfg.cSurface), hex(cfg.cSurface2), hex(cfg.cText), hex(cfg.cMuted))
        logoUrl = cfg.logoUrl?.ifBlank { null }
        loginBgUrl = cfg.loginBgUrl?.ifBlank { null }
        // When rssOn is false, both RSS fields become null even if a URL and text are set.
        rssUrl = cfg.rssUrl.takeIf { cfg.rssOn }?.ifBlank { null }
        rssText = cfg.rssText.takeIf { cfg.rssOn }?.ifBlank { null }
        sportsOn = cfg.sportsOn
        supportUrl = cfg.supportUrl?.ifBlank { null }
    }
}
