/*
 * Draws the open eye when the shared passwordVisible flag is true and the crossed-out eye when it
 * is false, recomposing whenever that MutableState changes.
 */
package live.xproject.xplay.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.xproject.xplay.ui.theme.XMuted

class PasswordVisibilityIconSecond(private val passwordVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // A null contentDescription means screen readers do not announce the icon.
        Icon(
            imageVector = if (passwordVisible.value) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
            contentDescription = null,
            tint = XMuted,
        )
    }
}
