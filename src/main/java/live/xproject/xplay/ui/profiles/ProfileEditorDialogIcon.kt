/*
 * Draws a drawable resource as a 28dp, white-tinted icon for the profile editor dialog, loading
 * the painter during composition.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class ProfileEditorDialogIcon(
    private val res: Int
) {

    @Composable
    operator fun invoke() {
        val painter = painterResource(res)
        // A null content description marks the icon as decorative, so screen readers do not
        // announce it.
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }
}
