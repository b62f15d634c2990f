/*
 * Click handler that forwards the channel's streamId and name to the catchup callback.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream

class OpenCatchupAction(
    private val onOpenCatchup: (Int, String) -> Unit,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        onOpenCatchup(ch.streamId, ch.name)
    }
}
