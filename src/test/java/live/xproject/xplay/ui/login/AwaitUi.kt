package live.xproject.xplay.ui.login

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * waitUntil that also lets the main looper run, with its clock moving on, so results and delays
 * on Dispatchers.Main go ahead under Robolectric's paused looper.
 */
fun ComposeTestRule.awaitUi(timeoutMillis: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); condition() }
