package live.xproject.xplay.ui.live

import android.util.Base64

/** Decodes an EPG text field, which the Xtream API sends base64-encoded; text that is not base64 is kept as it is. */
fun decodeBase64(text: String?): String {
    if (text.isNullOrBlank()) return ""
    return runCatching { String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8).trim() }.getOrDefault(text)
}
