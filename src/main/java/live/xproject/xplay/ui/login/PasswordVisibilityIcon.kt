/*
 * Draws an eye icon whose open or crossed-out form follows a shared boolean MutableState; reading
 * value during composition makes it recompose when the flag changes.
 */
package live.xproject.xplay.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.xproject.xplay.ui.theme.XMuted

class PasswordVisibilityIcon(private val passwordVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // A null contentDescription marks the icon as decorative for accessibility.
        Icon(
            imageVector = if (passwordVisible.value) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
            contentDescription = null, tint = XMuted,
        )
    }
}
