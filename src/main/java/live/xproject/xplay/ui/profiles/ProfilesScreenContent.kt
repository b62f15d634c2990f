package live.xproject.xplay.ui.profiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Fixed composable content shared by the profile screen's parts. */
internal object ProfilesScreenContent {
    val saveButtonContent: @Composable RowScope.() -> Unit = { Text("OK") }
}
