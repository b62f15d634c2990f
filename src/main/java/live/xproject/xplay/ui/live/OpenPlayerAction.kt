/*
 * Wraps onOpenPlayer as a callback object that simply invokes it.
 */
package live.xproject.xplay.ui.live

class OpenPlayerAction(
    private val onOpenPlayer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenPlayer()
    }
}
