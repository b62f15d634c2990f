/*
 * Provides a rounded back-arrow icon for the accounts UI.
 */
package live.xproject.xplay.ui.accounts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AccountsBackIcon() {
    // The explicit white tint replaces the ambient content color, so it stays white whatever the
    // surrounding theme.
    Icon(
        Icons.Rounded.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}
