/*
 * Provides a small rounded trash icon, labelled "Remove", in the muted theme color.
 */
package live.xproject.xplay.ui.accounts

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import live.xproject.xplay.ui.theme.XMuted

@Composable
fun AccountsRemoveIcon() {
    // The explicit 20.dp replaces Icon's default 24.dp, so it draws smaller than the add and back
    // icons.
    Icon(
        Icons.Rounded.Delete,
        contentDescription = "Remove",
        modifier = Modifier.size(20.dp),
        tint = XMuted
    )
}
