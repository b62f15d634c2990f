/*
 * Compose tests of VodDetailScreen for movies served by StubServer. setUp signs in and clears
 * Playback.current. show renders one movie and waits for its Play button, which means the details
 * have loaded. The tests check the shown details and the item that Play hands to Playback,
 * including the saved resume position. They also check that the heart toggles the library
 * favourite both ways and that Trailer starts a view intent.
 */
package live.xproject.xplay.vod

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.vod.VodDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class VodDetailScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * Counts onPlay calls.
     */
    private var played = 0

    @Before fun setUp() { TestEnv.signedIn(); Playback.current = null }

    private fun show(id: Int) {
        rule.setContent { VodDetailScreen(vodId = id, onBack = {}, onPlay = { played++ }) }
        rule.waitUntil(5000) { rule.onAllNodesWithText("Play").fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * Takes the current favourites list from the flow's first value.
     */
    private fun favourite(id: Int) = runBlocking { ServiceLocator.library.favorites.first().any { it.type == "vod" && it.id == id } }

    @Test fun theDetailShowsTheMovieAndPlaysItFromTheSavedPosition() {
        // join waits for the progress to be saved before the screen is shown, so the screen sees
        // the 42_000 ms position.
        runBlocking { ServiceLocator.library.saveProgress(ContinueItem("vod", 101, "Steel Horizon", positionMs = 42_000, durationMs = 6_540_000)).join() }
        show(101)
        rule.onNodeWithText("A courier races across a frozen city to deliver a stolen drive.").assertExists()
        rule.onNodeWithText("7.4").assertExists()
        rule.onNodeWithText("01:49:00").assertExists()
        rule.onNodeWithText("Play").performClick()
        val item = Playback.current!!
        assertEquals(StubServer.PORTAL + "/movie/demo/demo/101.mp4", item.url)
        // A movie item is not live, and it starts at the saved position.
        assertEquals(listOf(false, "vod", 101, 42_000L), listOf(item.isLive, item.contentType, item.contentId, item.startPositionMs))
        assertEquals(1, played)
    }

    @Test fun theHeartTogglesTheFavourite() {
        show(102)
        // The starting state is recorded, not assumed, so the test holds whether 102 begins as a
        // favourite or not.
        val before = favourite(102)
        // The clickables in order: back, favourite, play, download.
        rule.onAllNodes(hasClickAction())[1].performClick()
        // The store is written asynchronously, so the test polls until the value flips.
        rule.waitUntil(3000) { favourite(102) != before }
        rule.onAllNodes(hasClickAction())[1].performClick()
        rule.waitUntil(3000) { favourite(102) == before }
    }

    @Test fun theTrailerOpensTheVideoLink() {
        show(103)
        rule.onNodeWithText("Trailer").performClick()
        // Robolectric records activities started on the application, so the trailer's intent can
        // be read back here.
        val intent = shadowOf(TestEnv.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", intent.dataString)
    }
}
