/*
 * Decides at click time what playing a channel means. In catchup mode it opens catchup with the
 * channel's id and name. Otherwise it asks the view model to play the channel, handing over
 * onOpenPlayer wrapped as a callback.
 */
package live.xproject.xplay.ui.live

import androidx.compose.runtime.State

import live.xproject.xplay.data.model.LiveStream

class PlayChannelAction(
    private val onOpenCatchup: (Int, String) -> Unit,
    private val ch: LiveStream,
    private val vm: LiveViewModel,
    private val state: State<LiveState>,
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (state.value.isCatchup) {
            onOpenCatchup(
                ch.streamId,
                ch.name,
            )
        } else {
            vm.play(ch, OpenPlayerAction(onOpenPlayer))
        }
    }
}
