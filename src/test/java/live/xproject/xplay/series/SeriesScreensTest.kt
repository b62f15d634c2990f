/*
 * Compose tests of the series tab and the series detail against StubServer's catalogue. The tab
 * test switches category and opens a series by id. The detail test switches seasons and marks an
 * episode as watched in the library. It then plays an episode, checking the PlayItem and the
 * episode queue left in Playback. The last test signs out so loading fails, then signs in again
 * and retries.
 */
package live.xproject.xplay.series

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.series.SeriesDetailScreen
import live.xproject.xplay.ui.series.SeriesScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class SeriesScreensTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Clearing Playback.current ensures the item read later was set by the episode tap.
     */
    @Before fun setUp() { TestEnv.signedIn(); Playback.current = null }

    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun theSeriesTabListsACategoryAndOpensASeries() {
        var opened = 0
        rule.setContent { SeriesScreen(onOpenSeries = { opened = it }) }
        // The first category shown lists "The Long Road"; "Flat Share" only appears after choosing
        // Comedy.
        waitFor("The Long Road"); rule.onAllNodesWithText("Flat Share").assertCountEquals(0)
        rule.onNodeWithText("Comedy").performClick()
        waitFor("Flat Share")
        rule.onNodeWithText("Flat Share").performClick()
        // onOpenSeries receives the series id, here 5002.
        assertEquals(5002, opened)
    }

    @Test fun theDetailSwitchesSeasonsMarksWatchedAndPlaysAnEpisodeWithTheNextOnesQueued() {
        var played = 0
        rule.setContent { SeriesDetailScreen(seriesId = 5001, onBack = {}, onPlay = { played++ }) }
        waitFor("E1. Departure")
        rule.onNodeWithText("Season 2").performClick()
        // The season switch replaces the list, so season 1's episodes must be gone.
        waitFor("E1. Return"); rule.onAllNodesWithText("E1. Departure").assertCountEquals(0)

        // The first button on season 2 belongs to "E1. Return". It is stored as series id, a
        // colon, and episode id, giving "5001:5001_2_1".
        rule.onAllNodesWithContentDescription("Mark as watched")[0].performClick()
        rule.waitUntil(3000) { runBlocking { "5001:5001_2_1" in ServiceLocator.library.watched.first() } }
        // Exactly one episode carries the Watched marker.
        rule.waitUntil(3000) { rule.onAllNodesWithContentDescription("Watched").fetchSemanticsNodes().size == 1 }

        rule.onNodeWithText("E2. Crossroads").performClick()
        val item = Playback.current!!
        // The URL is PORTAL + "/series/demo/demo/" + episode id + ".mkv".
        assertEquals(StubServer.PORTAL + "/series/demo/demo/5001_2_2.mkv", item.url)
        assertEquals(listOf("series", 5001, "5001_2_2", false), listOf(item.contentType, item.contentId, item.episodeId, item.isLive))
        // The queue holds every episode of the series in season order: three from season 1 and
        // then two from season 2, including those before the one tapped.
        assertEquals(listOf("5001_1_1", "5001_1_2", "5001_1_3", "5001_2_1", "5001_2_2"), Playback.episodes.map { it.episodeId })
        assertTrue(Playback.episodes.all { it.url.startsWith(StubServer.PORTAL + "/series/demo/demo/") })
        assertEquals(1, played)
    }

    @Test fun aDetailThatCannotLoadShowsTheErrorWithRetryAndBack() {
        var back = 0
        // Logging out makes the detail load fail.
        runBlocking { ServiceLocator.xtream.logout() }
        rule.setContent { SeriesDetailScreen(seriesId = 5001, onBack = { back++ }, onPlay = {}) }
        waitFor("Could not load series")
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, back)
        // Signing back in before Retry lets the reload succeed and show the episodes.
        TestEnv.signedIn()
        rule.onNodeWithText("Retry").performClick()
        waitFor("E1. Departure")
    }
}
