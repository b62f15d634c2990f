package live.xproject.xplay.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.SeriesStream
import live.xproject.xplay.data.model.VodStream
import live.xproject.xplay.ui.components.EmptyState
import live.xproject.xplay.ui.components.ErrorState
import live.xproject.xplay.ui.components.LoadingState
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/** Searches the portal's movies and series by name; a result opens its detail screen. */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenPlayer: () -> Unit,
    onOpenVodDetail: (Int) -> Unit,
    onOpenSeriesDetail: (Int) -> Unit,
) {
    val xt = ServiceLocator.xtream
    var query by rememberSaveable { mutableStateOf("") }
    var movies by remember { mutableStateOf<List<VodStream>>(emptyList()) }
    var series by remember { mutableStateOf<List<SeriesStream>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }

    // Each change of the text waits a moment, so typing does not send a request per letter.
    LaunchedEffect(query, attempt) {
        val q = query.trim()
        movies = emptyList(); series = emptyList(); failed = false
        if (q.isEmpty()) { searching = false; return@LaunchedEffect }
        searching = true
        delay(350)
        runCatching {
            // A kids profile, or adult content not allowed, leaves adult titles out.
            val hideAdult = ServiceLocator.profiles.isActiveKids() || !ServiceLocator.appPrefs.adultAllowedOnce()
            coroutineScope {
                val m = async(Dispatchers.IO) { xt.searchVod(q) }
                val s = async(Dispatchers.IO) { xt.searchSeries(q) }
                m.await().filterNot { hideAdult && ContentFilter.isAdult(it.name) } to
                    s.await().filterNot { hideAdult && ContentFilter.isAdult(it.name) }
            }
        }.onSuccess { (m, s) -> movies = m; series = s }.onFailure { failed = true }
        searching = false
    }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).tvFocusBorder(21).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Spacer(Modifier.width(4.dp))
            Text(stringResource(R.string.search_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        QueryField(query, { query = it }, stringResource(R.string.search_hint), Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        Box(Modifier.fillMaxSize()) {
            when {
                query.isBlank() -> EmptyState(stringResource(R.string.search_title), stringResource(R.string.search_hint))
                searching -> LoadingState()
                failed -> ErrorState(stringResource(R.string.search_failed)) { attempt++ }
                movies.isEmpty() && series.isEmpty() ->
                    EmptyState(stringResource(R.string.search_empty_title), stringResource(R.string.search_empty_msg, query.trim()))
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (movies.isNotEmpty()) item { SectionTitle(stringResource(R.string.search_movies)) }
                    items(movies, key = { "vod${it.streamId}" }) { m ->
                        ResultRow(m.streamIcon, m.name, m.rating) { onOpenVodDetail(m.streamId) }
                    }
                    if (series.isNotEmpty()) item { SectionTitle(stringResource(R.string.search_series)) }
                    items(series, key = { "series${it.seriesId}" }) { s ->
                        ResultRow(s.cover, s.name, s.genre) { onOpenSeriesDetail(s.seriesId) }
                    }
                }
            }
        }
    }
}

/** A one-line text field on the surface colour, with a search icon; the Movies and Series tabs use it too. */
@Composable
internal fun QueryField(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(hint, color = XMuted) },
        leadingIcon = { Icon(Icons.Rounded.Search, null, tint = XBlue) },
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedContainerColor = XSurface, unfocusedContainerColor = XSurface,
            focusedBorderColor = XBlue, unfocusedBorderColor = Color.Transparent, cursorColor = XBlue,
        ),
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
}

@Composable
private fun ResultRow(poster: String?, title: String, detail: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface).tvFocusBorder(12)
            .clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PosterImage(poster, Modifier.width(48.dp).height(70.dp), 8)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            detail?.takeIf { it.isNotBlank() }?.let { Text(it, color = XMuted, fontSize = 12.sp, maxLines = 1) }
        }
    }
}
