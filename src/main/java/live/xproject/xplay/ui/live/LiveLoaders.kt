package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.EpgListing
import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.repository.XtreamRepository

/** What a channel shows now: the decoded title and its start and stop in epoch seconds. */
data class NowOn(val title: String, val start: Long, val stop: Long)

/** The portal's own live categories, before filtering. */
internal suspend fun loadRealCategories(repo: XtreamRepository): List<Category> = repo.liveCategories()

/** The channels of one category; none when there is no category to show. */
internal suspend fun loadChannels(repo: XtreamRepository, categoryId: String?): List<LiveStream> =
    if (categoryId == null) emptyList() else repo.liveStreams(categoryId)

/** The channel's short EPG, the programme on now first. */
internal suspend fun loadEpgListings(repo: XtreamRepository, streamId: Int): List<EpgListing> = repo.shortEpg(streamId)

/** The short EPG of the channel about to play, for the title on now. */
internal suspend fun loadNowTitle(repo: XtreamRepository, channel: LiveStream): List<EpgListing> =
    repo.shortEpg(channel.streamId)
