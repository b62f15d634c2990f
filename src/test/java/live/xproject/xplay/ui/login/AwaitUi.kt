package live.xproject.xplay.ui.login

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [condition] while letting the main looper run (posted results and delays on
 * Dispatchers.Main, which waitUntil leaves waiting under Robolectric's paused looper).
 */
fun ComposeContentTestRule.awaitUi(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        Thread.sleep(20)
    }
    assertTrue("condition not met in $timeoutMillis ms", condition())
}
