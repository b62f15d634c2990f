/*
 * Tests My List from empty to filled: with nothing saved it shows the empty message plus
 * Recordings and Downloads entries, and progress and favourites written through
 * ServiceLocator.library appear while the screen is shown. Taps on a resume row or a live
 * favourite set Playback.current and call onOpenPlayer; movie and series favourites call onOpenVod
 * and onOpenSeries with their ids. The opened list records each callback so their order can be
 * checked at the end.
 */
package live.xproject.xplay.mylist

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.ContinueItem
import live.xproject.xplay.data.prefs.FavItem
import live.xproject.xplay.ui.mylist.MyListScreen
import live.xproject.xplay.ui.player.Playback
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1600dp")
class MyListScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Polls up to 5 s for a node with exactly this text.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun anEmptyListSaysSoThenResumesWhatWasWatchedAndOpensEachKindOfFavourite() {
        TestEnv.signedIn(); Playback.current = null
        val opened = mutableListOf<String>()
        rule.setContent {
            MyListScreen(onOpenPlayer = { opened += "player" }, onOpenVod = { opened += "vod $it" },
                onOpenSeries = { opened += "series $it" }, onOpenRecordings = {}, onOpenDownloads = {})
        }
        // The screen is composed before anything is saved, so the sections below must appear from
        // library updates.
        waitFor("Your list is empty")
        rule.onNodeWithText("Recordings").assertExists(); rule.onNodeWithText("Downloads").assertExists()

        val lib = ServiceLocator.library
        runBlocking {
            ServiceLocator.xtream.liveStreams("2")   // as the Live tab loads a category
            // Each join waits for its write to finish before the next starts.
            lib.saveProgress(ContinueItem("series", 5001, "The Long Road - E2", ext = "mkv", episodeId = "5001_1_2",
                positionMs = 600_000, durationMs = 2_700_000, updatedAt = 2)).join()
            lib.saveProgress(ContinueItem("vod", 102, "Night Runner", ext = "mkv", positionMs = 60_000, durationMs = 5_880_000, updatedAt = 1)).join()
            lib.toggleFavorite(FavItem("live", 5, "Goal TV")).join()
            lib.toggleFavorite(FavItem("vod", 103, "The Wrong Wedding", extra = "mp4")).join()
            lib.toggleFavorite(FavItem("series", 5002, "Flat Share")).join()
        }
        // Flat Share is the last write, so once it shows the screen has caught up with all of
        // them.
        waitFor("Flat Share")
        rule.onAllNodesWithText("Your list is empty").assertCountEquals(0)
        listOf("Continue watching", "Favourite channels", "Favourite movies", "Favourite series", "Night Runner")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // The movie's container extension is the player's, not the card's.
        rule.onAllNodesWithText("mp4").assertCountEquals(0)

        // Resuming builds the series URL from the episode id and saved ext, and starts at the
        // saved 600_000 ms.
        rule.onNodeWithText("The Long Road - E2").performClick()
        Playback.current!!.let {
            assertEquals(StubServer.PORTAL + "/series/demo/demo/5001_1_2.mkv", it.url)
            assertEquals(listOf(false, "series", 5001, "5001_1_2", 600_000L), listOf(it.isLive, it.contentType, it.contentId, it.episodeId, it.startPositionMs))
        }
        // A live favourite plays the live .ts URL for its stream id.
        rule.onNodeWithText("Goal TV").performClick()
        Playback.current!!.let {
            assertEquals(StubServer.PORTAL + "/live/demo/demo/5.ts", it.url)
            assertEquals(listOf(true, 5, "Goal TV"), listOf(it.isLive, it.streamId, it.title))
        }
        // Movie and series favourites go to their detail callbacks with their ids, not to the
        // player.
        rule.onNodeWithText("The Wrong Wedding").performClick()
        rule.onNodeWithText("Flat Share").performClick()
        // Two player opens, from the resume row and the live favourite, then the vod and series
        // callbacks.
        assertEquals(listOf("player", "player", "vod 103", "series 5002"), opened)
    }
}
