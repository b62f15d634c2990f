/*
 * Supplies a white rounded back-arrow icon, with "Back" as its content description for
 * accessibility services.
 */
package live.xproject.xplay.ui.categories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Stored as a lambda value so it can be passed directly to any composable slot parameter.
 */
internal val categoriesBackIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.ArrowBack, "Back", tint = Color.White)
}
