/*
 * Shows the current LoginState error as centered red 13sp text; reading state.value inside
 * composition makes the text recompose whenever the state changes.
 */
package live.xproject.xplay.ui.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ErrorText(private val state: State<LoginState>) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope){
        // A null error still composes the Text, with its 12dp top padding.
        Text(
            text = state.value.error ?: "",
            modifier = Modifier.padding(top=12.dp),
            color = Color(0xFFFF6B6B),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
