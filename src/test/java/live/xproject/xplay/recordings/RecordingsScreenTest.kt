/*
 * A Compose test of the recordings list, using a real RecordingStore in the test app's recordings
 * folder. It seeds one finished recording with a 2048-byte file and one started a minute ago, then
 * checks ordering, the in-progress mark and the size label. It also checks that only the finished
 * one plays, with a file Uri, and that Delete removes both the row and its file.
 */
package live.xproject.xplay.recordings

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.TestEnv
import live.xproject.xplay.data.prefs.Recording
import live.xproject.xplay.data.prefs.RecordingStore
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.recordings.RecordingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class RecordingsScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun aFinishedRecordingIsListedPlaysAndIsDeletedWithItsFile() {
        // Playback.current is cleared so the URL checked later can only come from this test's tap.
        TestEnv.init(); Playback.current = null
        val store = RecordingStore(TestEnv.app)
        val now = System.currentTimeMillis()
        // 2048 bytes shows as "2.0 kB", which is 2048 / 1024 to one decimal place.
        val file = File(store.recordingsDir(), "news.ts").apply { writeBytes(ByteArray(2048)) }
        runBlocking {
            store.add(Recording("r1", "World Desk", 1, file.path, now - 3_600_000, sizeBytes = 2048, inProgress = false))
            // Built with the constructor defaults for size and state, and expected to be the only
            // row marked "Recording…".
            store.add(Recording("r2", "Match Day Live", 4, File(store.recordingsDir(), "match.ts").path, now - 60_000))
        }
        var played = 0
        rule.setContent { RecordingsScreen(onBack = {}, onPlay = { played++ }) }
        rule.waitUntil(5000) { rule.onAllNodesWithText("World Desk").fetchSemanticsNodes().isNotEmpty() }
        // Newest first; only the one still recording is marked.
        assertTrue(rule.onNodeWithText("Match Day Live").fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText("World Desk").fetchSemanticsNode().boundsInRoot.top)
        rule.onAllNodesWithText("Recording…").assertCountEquals(1)
        rule.onNodeWithText("2.0 kB", substring = true).assertExists()

        // Tapping a recording still in progress must not call onPlay.
        rule.onNodeWithText("Match Day Live").performClick()
        assertEquals(0, played)
        rule.onNodeWithText("World Desk").performClick()
        assertEquals(Uri.fromFile(file).toString(), Playback.current?.url)
        assertEquals(1, played)

        // Rows are newest first, so the second Delete button belongs to "World Desk".
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("World Desk").fetchSemanticsNodes().isEmpty() }
        assertFalse(file.exists())
        // Only r2 stays in the store.
        assertEquals(listOf("r2"), runBlocking { store.current() }.map { it.id })
    }
}
