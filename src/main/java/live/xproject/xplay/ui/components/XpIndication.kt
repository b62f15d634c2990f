package live.xproject.xplay.ui.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Press-only indication: while any press is active, the content is overlaid with a
 * 16% white flash. No hover or focus feedback is drawn.
 */
object XpIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressOnlyNode(interactionSource)

    // Stateless and constant, so every reference compares equal.
    override fun equals(other: Any?): Boolean = other === this
    override fun hashCode(): Int = 20260905

    private class PressOnlyNode(
        private val interactionSource: InteractionSource,
    ) : Modifier.Node(), DrawModifierNode {
        // `pressed` is true while ANY tracked press is current, so overlapping presses
        // don't clear it early.
        private var pressed = false
        /**
         * Each press is tracked by identity, so Release and Cancel remove exactly the press they
         * end.
         */
        private val presses = mutableListOf<PressInteraction.Press>()

        override fun onAttach() {
            // The node's scope is cancelled on detach, which ends this collection.
            coroutineScope.launch {
                interactionSource.interactions.collect { interaction ->
                    when (interaction) {
                        is PressInteraction.Press -> presses += interaction
                        is PressInteraction.Release -> presses -= interaction.press
                        is PressInteraction.Cancel -> presses -= interaction.press
                        else -> return@collect
                    }
                    val nowPressed = presses.isNotEmpty()
                    // Invalidate only when the pressed state flips, not on every interaction.
                    if (nowPressed != pressed) {
                        pressed = nowPressed
                        invalidateDraw()
                    }
                }
            }
        }

        override fun ContentDrawScope.draw() {
            drawContent()
            // Drawn after the content, so the flash covers it rather than sitting beneath.
            if (pressed) drawRect(color = Color.White.copy(alpha = 0.16f), size = size)
        }
    }
}
