package live.xproject.xplay.ui.guide

import live.xproject.xplay.data.model.Category
import live.xproject.xplay.data.model.LiveStream

/** The guide's categories, the selected one's channels and the programmes fetched per stream id. */
data class GuideState(
    val categories: List<Category> = emptyList(),
    val selectedCategory: String? = null,
    val channels: List<LiveStream> = emptyList(),
    val epg: Map<Int, List<EpgProg>> = emptyMap(),
    val loading: Boolean = true,
    val error: String? = null,
)

/** The same state, under the name the guide's list parts use. */
typealias EpgGuideUiState = GuideState
