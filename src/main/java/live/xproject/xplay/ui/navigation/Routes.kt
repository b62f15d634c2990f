/*
 * Defines the app's navigation destinations as route strings; templates with brace placeholders
 * come paired with helper functions that substitute concrete values into the same path shape.
 */
package live.xproject.xplay.ui.navigation

/** Route string constants + helpers. */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val SEARCH = "search"
    const val PROFILES = "profiles"
    const val INTRO = "intro"
    const val PLAYER = "player"
    /**
     * vodDetail(42) yields vod_detail/42, which fills this template's single {vodId} segment.
     */
    const val VOD_DETAIL = "vod_detail/{vodId}"
    fun vodDetail(vodId: Int) = "vod_detail/$vodId"

    const val CATEGORIES = "categories"

    const val SERIES_DETAIL = "series_detail/{seriesId}"
    fun seriesDetail(seriesId: Int) = "series_detail/$seriesId"

    const val GUIDE = "guide"
    /**
     * The catchup helper fills both placeholders, e.g. catchup(7, "A B") gives catchup/7/A%20B.
     */
    const val CATCHUP = "catchup/{streamId}/{channel}"

    // The channel name is URI-encoded so it fits in a single path segment.
    fun catchup(streamId: Int, channel: String) =
        "catchup/$streamId/${android.net.Uri.encode(channel)}"

    const val REMINDERS = "reminders"

    const val MULTIVIEW = "multiview"

    const val SPORTS = "sports"

    const val ACCOUNTS = "accounts"

    const val VPN = "vpn"

    const val DOWNLOADS = "downloads"

    const val RECORDINGS = "recordings"

    const val TRIAL_START = "trial_start"
    const val PAYWALL = "paywall"
    const val TRIAL_ENDED = "trial_ended"
}
