/*
 * Provides the rounded plus icon, tinted XBlue, for the add-account action.
 */
package live.xproject.xplay.ui.accounts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import live.xproject.xplay.ui.theme.XBlue

@Composable
fun AccountsAddIcon() {
    // No size modifier is passed, so Icon's default 24.dp applies.
    Icon(
        Icons.Rounded.Add,
        contentDescription = "Add account",
        tint = XBlue
    )
}
