/*
 * Key-event hook that bumps a counter on every key event and returns false, so nothing is
 * consumed.
 */
package live.xproject.xplay.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

internal class LastInputCounter(private val lastInput: MutableState<Int>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean { lastInput.value = lastInput.value + 1; return false }
}
