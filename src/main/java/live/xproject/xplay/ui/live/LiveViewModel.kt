package live.xproject.xplay.ui.live

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.core.AccountState
import live.xproject.xplay.core.CatalogSync
import live.xproject.xplay.core.ContentFilter
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.ZapChannel

/**
 * Holds the live screen's category list, selected section, channel list and per-channel "now on"
 * titles, and reloads them when a refresh tick or category preferences change.
 */
class LiveViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ServiceLocator.xtream

    companion object {
        /** Virtual category id whose channel list is the archive (catch-up) list. */
        const val CATCHUP_ID = "__catchup__"
        const val RECENT_ID = "__recent__"
    }

    private val _state = MutableStateFlow(LiveState())
    val state: StateFlow<LiveState> = _state.asStateFlow()

    /** Stream ids whose EPG is being (or has been) fetched, so a channel
     *  never hits the provider twice. */
    private val epgRequested = Collections.synchronizedSet(LinkedHashSet<Int>())

    init {
        load()
        viewModelScope.launch {
            // Start from the current tick because the flow hands its present value to a new
            // collector, and init has already called load(); only later ticks reload.
            var last = RefreshBus.tick.value.count
            RefreshBus.tick.collect { t -> if (t.count != last) { last = t.count; load() } }
        }
        // Reload when hidden / pinned categories change or the
        // recently-watched list empties or fills; debounced.
        viewModelScope.launch {
            val categoryPrefs = ServiceLocator.categoryPrefs
            // drop(1) skips the first combined value, which matches what init already loaded.
            // collectLatest cancels a pending 400 ms wait when another change arrives, so a burst
            // of toggles gives one load.
            combine(
                categoryPrefs.hidden("live"),
                categoryPrefs.pinned("live"),
                ServiceLocator.recent.channels.map { it.isNotEmpty() }
            ) { h, p, b -> Triple(h, p, b) }
                .distinctUntilChanged()
                .drop(1)
                .collectLatest { delay(400); load() }
        }
    }

    private fun str(id: Int) = getApplication<Application>().getString(id)

    fun load(silent: Boolean = false) {
        // Forget which EPG rows were requested; a non-silent load also drops
        // the overlays and the previous error.
        epgRequested.clear()
        // A silent load leaves the loading flag and the overlays as they are, so a background
        // refresh shows no spinner and keeps the "now on" titles.
        _state.update {
            it.copy(
                loading = if (silent) it.loading else true,
                error = if (silent) it.error else null,
                epgNow = if (silent) it.epgNow else emptyMap()
            )
        }
        viewModelScope.launch {
            try {
                val kidsActive = ServiceLocator.profiles.isActiveKids()
                val adultVisible = ServiceLocator.appPrefs.adultAllowedOnce()
                val raw = withContext(Dispatchers.IO) { loadRealCategories(repo) }
                val hidden = ServiceLocator.categoryPrefs.hiddenOnce("live")
                val pinned = ServiceLocator.categoryPrefs.pinnedOnce("live")
                val realCats = ContentFilter.categories(raw, kidsActive, adultVisible, hidden, pinned)
                val catchup = Category(CATCHUP_ID, str(R.string.catchup))
                val recent = Category(
                    RECENT_ID, str(R.string.recent)
                )
                // Kids never see the recently-watched list.
                val hasRecent = !kidsActive && ServiceLocator.recent.channelsOnce().isNotEmpty()
                // Recent first, then Catch-up, then the categories.
                val cats = buildList {
                    if (hasRecent) add(recent)
                    add(catchup)
                    addAll(realCats)
                }
                // On a background refresh keep the user's section and channel
                // list instead of snapping back — unless the old section
                // vanished from the fresh category list, which falls back to
                // the usual first section.
                val prev = _state.value.selectedCategory
                val special = prev == CATCHUP_ID || prev == RECENT_ID
                val keepSection = silent && prev != null &&
                    (special || realCats.any { it.categoryId == prev })
                // A non-silent load always lands on the first real category, never Recent or
                // Catch-up, even though those are listed first. With no real categories, sel is
                // null.
                val sel = if (keepSection) prev else realCats.firstOrNull()?.categoryId
                // Keep the channels already shown for the catch-up and recent
                // sections.
                val channels = when {
                    keepSection && special -> _state.value.channels
                    else -> withContext(Dispatchers.IO) { loadChannels(repo, sel) }
                }
                _state.update {
                    it.copy(
                        categories = cats,
                        selectedCategory = sel,
                        channels = channels,
                        loading = false,
                        error = null,
                        // Keep the catch-up mode flag in step with the section.
                        isCatchup = if (keepSection) it.isCatchup else false
                    )
                }
                // Reached only after the state update succeeds, so a failed load is never marked
                // as loaded.
                CatalogSync.markLoaded()
            } catch (t: Throwable) {
                // On a refresh failure keep the channels already on screen;
                // only show the full-screen error when there's nothing to show.
                val hasData = silent && _state.value.channels.isNotEmpty()
                _state.update { it.copy(loading = false, error = if (hasData) null else str(R.string.error_live)) }
                if (hasData) return@launch
                // Swap in the account-specific message while the error is still shown.
                val message = str(AccountState.messageFor(repo, R.string.error_live))
                // Re-check the error because another load may have cleared it while the account
                // message was being resolved.
                _state.update { s -> if (s.error != null) s.copy(error = message) else s }
            }
        }
    }

    fun selectCategory(id: String) {
        // Tapping the current section does nothing, so it never reloads.
        if (id == _state.value.selectedCategory) return
        val isCatchup = id == CATCHUP_ID
        _state.update { it.copy(selectedCategory = id, loading = true, isCatchup = isCatchup, error = null) }
        viewModelScope.launch {
            try {
                val channels = withContext(Dispatchers.IO) {
                    when (id) {
                        CATCHUP_ID -> repo.archiveChannels()
                        RECENT_ID -> {
                            // Drop adult channels unless adult content is
                            // allowed outside a kids profile.
                            val kidsActive = ServiceLocator.profiles.isActiveKids()
                            val adultVisible = ServiceLocator.appPrefs.adultAllowedOnce()
                            ServiceLocator.recent.channelsOnce()
                                .filter {
                                    ((!kidsActive && adultVisible) || !ContentFilter.isAdult(it.name))
                                }
                                .map { LiveStream(it.num, it.name, it.streamId, it.logo, tvArchive = if (it.archive) 1 else 0) }
                        }
                        else -> repo.liveStreams(id)
                    }
                }
                // A fetch that ends after another section was selected leaves that section's state.
                _state.update { if (it.selectedCategory != id) it else it.copy(channels = channels, loading = false) }
            } catch (t: Throwable) {
                if (_state.value.selectedCategory != id) return@launch
                _state.update { it.copy(loading = false, error = str(R.string.error_live)) }
                val message = str(AccountState.messageFor(repo, R.string.error_live))
                _state.update { s -> if (s.error != null) s.copy(error = message) else s }
            }
        }
    }

    /**
     * Update the live channel filter.
     */
    fun onQuery(q: String) {
        _state.update { it.copy(query = q) }
    }

    /**
     * Lazily fetch what's on now for a channel. One provider hit per
     * streamId, deduped, silent on any failure (the row simply stays
     * title-only).
     */
    fun requestEpg(streamId: Int) {
        // add() returns false for an id already requested, so each stream is fetched once per
        // load. load() clears the set, so rows fetch again after a reload.
        if (!epgRequested.add(streamId)) return
        viewModelScope.launch {
            val now = try {
                withContext(Dispatchers.IO) { loadEpgListings(repo, streamId) }.firstOrNull()
            } catch (_: Throwable) { null } ?: return@launch
            // A blank decoded title adds no entry, so the row stays title-only.
            val title = decodeBase64(now.title).takeIf { it.isNotBlank() } ?: return@launch
            // A padded value such as " 120 " trims and parses to 120. A missing or non-numeric
            // timestamp becomes 0.
            val start = now.startTimestamp?.trim()?.toLongOrNull() ?: 0L
            val stop = now.stopTimestamp?.trim()?.toLongOrNull() ?: 0L
            _state.update { it.copy(epgNow = it.epgNow + (streamId to NowOn(title, start, stop))) }
        }
    }

    /**
     * Start live playback with the current filtered channel list as the
     * zapping list, then hand off to the player.
     */
    fun play(channel: LiveStream, onReady: () -> Unit) {
        viewModelScope.launch {
            // Carry the current "now" title into the player.
            val nowTitle = try {
                // A failed lookup only drops the title, and playback still starts.
                withContext(Dispatchers.IO) { loadNowTitle(repo, channel) }
                    .firstOrNull()?.let { decodeBase64(it.title) }
            } catch (_: Throwable) { null }
            Playback.current = PlayItem(channel.name, repo.liveUrl(channel.streamId), isLive = true, subtitle = nowTitle, streamId = channel.streamId, logo = channel.streamIcon, hasArchive = channel.tvArchive == 1)
            // The zap list is the query-filtered list taken at this moment. Later filter changes
            // do not alter it.
            Playback.channels = _state.value.filteredChannels.map {
                ZapChannel(it.num, it.name, it.streamId, it.streamIcon, it.tvArchive == 1)
            }
            // Called only after Playback.current and Playback.channels are set, so the player
            // reads the new item.
            onReady()
        }
    }
}
