/*
 * Shows one bold white character built from the edited name, reading the name state on each
 * recomposition.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.trim

internal class ProfileEditorDialogInitialText(
    private val nameState: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        // Trimming first means "  x-ray" gives "X"; an empty or all-space name yields an empty
        // string, which is then shown as "?".
        val initial = profileEditorDialogName(nameState)
            .trim()
            .take(1)
            .uppercase()
        Text(
            text = if (initial.isBlank()) "?" else initial,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}
