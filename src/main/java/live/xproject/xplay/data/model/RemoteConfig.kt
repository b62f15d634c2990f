package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/** Branding and notices from the app maker's config service; colours are "#RRGGBB" strings. */
@Serializable
data class RemoteConfig(
    val appName: String = "",
    val tagline: String? = null,
    val accent: String? = null,
    val accent2: String? = null,
    val theme: String? = null,
    val cBg: String? = null,
    val cSurface: String? = null,
    val cSurface2: String? = null,
    val cText: String? = null,
    val cMuted: String? = null,
    val logoUrl: String? = null,
    val loginBgUrl: String? = null,
    val rssOn: Boolean = false,
    val rssUrl: String? = null,
    val rssText: String? = null,
    val sportsOn: Boolean = false,
    val supportUrl: String? = null,
    val notice: Notice? = null,
)

/** A message shown once per [id]. */
@Serializable
data class Notice(val id: String = "", val title: String = "", val text: String = "")
