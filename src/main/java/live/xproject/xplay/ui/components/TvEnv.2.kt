package live.xproject.xplay.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun isTv(): Boolean {
    val ctx = LocalContext.current
    // Keyed on the context, so the check reruns only when it changes.
    return remember(ctx) { TvEnv.isTv(ctx) }
}
