/*
 * Shows a one-line scrolling strip that combines an optional info message with headlines from an
 * RSS feed. The composable runs a polling loop tied to the feed URL. Every ten minutes the loop
 * fetches on the IO dispatcher and stores the result in remembered state. fetchHeadlines downloads
 * the feed through one shared OkHttp client and pulls title elements out with a regex. clean then
 * removes CDATA wrappers, entities and tags from each title.
 */
package live.xproject.xplay.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.xproject.xplay.ui.theme.XBlue
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Built on first use and shared by every ticker. Connecting gives up after 10 s and reading after
 * 15 s.
 */
private val tickerHttp by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}

@Composable
fun NewsTicker(rssUrl: String?, infoText: String?, modifier: Modifier = Modifier) {
    // Keyed on rssUrl, so switching feeds starts from an empty list instead of showing the old
    // feed's headlines.
    var headlines by remember(rssUrl) { mutableStateOf<List<String>>(emptyList()) }
    // A change of rssUrl cancels the running loop and starts a new one. The loop also stops when
    // the ticker leaves composition.
    LaunchedEffect(rssUrl) {
        if (rssUrl.isNullOrBlank()) return@LaunchedEffect
        while (true) {
            // Any exception from the network or parsing becomes an empty list, so one bad fetch
            // never ends the loop.
            val h = withContext(Dispatchers.IO) { runCatching { fetchHeadlines(rssUrl) }.getOrElse { emptyList() } }
            // An empty result keeps the last good headlines on screen.
            if (h.isNotEmpty()) headlines = h
            // 10 × 60,000 ms = 600,000 ms, which is ten minutes between fetches.
            delay(10 * 60_000L)
        }
    }
    val info = infoText?.trim().orEmpty()
    val all = buildList {
        if (info.isNotEmpty()) add(info)
        addAll(headlines)
    }
    if (all.isEmpty()) return
    // Reads INFO only when the info text is the sole content. For example, "Maintenance" plus
    // three headlines shows NEWS.
    val isInfo = info.isNotEmpty() && headlines.isEmpty()
    val tag = if (isInfo) "INFO" else "NEWS"
    val text = all.joinToString("        •        ")
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0x14FFFFFF))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(tag, color = XBlue, fontSize = 11.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(10.dp))
        // With no wrapping and one line, long text overflows, and the marquee scrolls it with no
        // practical end.
        Text(
            text,
            color = Color(0xFFE8EDF2),
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE),
        )
    }
}

private fun fetchHeadlines(url: String): List<String> {
    val req = Request.Builder().url(url).header("User-Agent", "XPlay/1.0").build()
    // execute blocks, which is why the caller switches to Dispatchers.IO. use closes the response,
    // and a missing body becomes "".
    val data = tickerHttp.newCall(req).execute().use { it.body?.string().orEmpty() }
    if (data.isBlank()) return emptyList()
    // Lazy matching with DOT_MATCHES_ALL catches titles that span lines. For example, titles
    // [Feed, A, B] yield [A, B], and at most 25 are kept.
    return Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        .findAll(data).map { it.groupValues[1] }.map { clean(it) }.filter { it.isNotBlank() }.toList()
        // The first title belongs to the feed itself.
        .let { if (it.size > 1) it.drop(1) else it }
        .take(25)
}

/**
 * Entities are decoded before tags are stripped, so escaped markup such as "&lt;b&gt;" is removed
 * too; "<![CDATA[A <b>B</b>]]>" becomes "A B".
 */
private fun clean(s: String): String = s
    .replace("<![CDATA[", "")
    .replace("]]>", "")
    .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
    .replace("&#39;", "'").replace("&apos;", "'").replace("&quot;", "\"")
    .replace(Regex("<[^>]+>"), " ")
    .replace(Regex("\\s+"), " ")
    .trim()
