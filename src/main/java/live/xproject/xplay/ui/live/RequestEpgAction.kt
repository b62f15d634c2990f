/*
 * Callback that asks the view model to load EPG for this channel's streamId.
 */
package live.xproject.xplay.ui.live

import live.xproject.xplay.data.model.LiveStream

class RequestEpgAction(
    private val vm: LiveViewModel,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        vm.requestEpg(ch.streamId)
    }
}
