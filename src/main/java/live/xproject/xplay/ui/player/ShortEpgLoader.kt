/*
 * Fetches the short EPG listing for the current item's stream ID from the shared Xtream service.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.model.EpgListing

internal suspend fun loadShortEpg(item: MutableState<PlayItem>): List<EpgListing> = ServiceLocator.xtream.shortEpg(item.value.streamId)
