/*
 * Builds a FavItem of type "live" from the channel on each call and hands it to the library to
 * toggle.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.data.prefs.LibraryStore

class ToggleFavoriteAction(
    private val library: LibraryStore,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        // The fifth constructor parameter keeps its default value
        val item = FavItem("live", ch.streamId, ch.name, ch.streamIcon, tvArchive = ch.tvArchive == 1)
        library.toggleFavorite(item)
    }
}
