/*
 * Robolectric Compose tests for the VLC player screen, driven through the shared static objects
 * Playback and PlayerKeys, with StubServer recording every stream request. Each test puts a
 * PlayItem in Playback.current before the screen is composed. It then waits on semantics nodes, on
 * StubServer requests or on stored library data. setUp resets these singletons because they
 * outlive a single test. The last test also checks that leaving the screen clears them again.
 */
package live.xproject.xplay.player

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.PlayerDestination
import live.xproject.xplay.R
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.PlayerKeys
import live.xproject.xplay.ui.player.VlcPlayerScreen
import live.xproject.xplay.ui.player.ZapChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class VlcPlayerTest {
    /**
     * JUnit applies the lower order first, so this rule wraps the compose rule: it is set up
     * before the compose rule and torn down after it.
     */
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Playback and StubServer state carry over between tests. Clearing the request log means the
     * contains checks only see this test's requests. The two-channel list lets a zap from channel
     * 1 land on "World Report", numbered 2.
     */
    @Before fun setUp() {
        TestEnv.signedIn()
        StubServer.clearRequests()
        Playback.forceVlc = false
        Playback.channels = listOf(ZapChannel(1, "Stand-in News 24", 1), ZapChannel(2, "World Report", 2))
    }

    /**
     * The URL comes from xtream.liveUrl; for id 1 the tests expect the request path
     * "/tv/live/demo/demo/1.ts".
     */
    private fun live(id: Int, name: String) = PlayItem(name, ServiceLocator.xtream.liveUrl(id), isLive = true, streamId = id)
    /**
     * Waits up to 10 s until at least one node shows the exact text.
     */
    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /** The buffering spinner is gone: the stream answered and plays. */
    private fun playing() = rule.waitUntil(10_000) {
        // Only progress indicators carry ProgressBarRangeInfo, so an empty match means no spinner
        // of any kind is on screen.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
    }

    /** Opens the player route through its route class, with the engine setting given. */
    private fun openPlayer(engine: String): NavHostController {
        // The engine is saved through a suspending call, and the playerEngine value updates later.
        // The next line waits for that update so the route reads the new engine when it composes.
        runBlocking { ServiceLocator.appPrefs.setPlayerEngine(engine) }
        rule.waitUntil { ServiceLocator.appPrefs.playerEngine.value == engine }
        // Assigned inside composition, so it is only usable after setContent has run.
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { Text("Home") }
                // The player is reached through PlayerDestination, so the engine choice happens as
                // it does in the app. Starting on "home" gives Back a route to pop to.
                composable("player") { with(PlayerDestination(nav)) { Content(it) } }
            }
        }
        // Navigates on idle, after the first composition has set nav.
        rule.runOnIdle { nav.navigate("player") }
        // The text "VLC" appearing means the VLC screen was chosen.
        shown("VLC")
        return nav
    }

    @Test fun withTheVlcEngineALiveChannelPlaysZapsPausesAndResumes() {
        Playback.current = live(1, "Stand-in News 24")
        openPlayer("vlc")
        playing()
        assertTrue(StubServer.requests().contains("/tv/live/demo/demo/1.ts"))
        // Playing channel 1 must put it at the head of the recent channels.
        rule.waitUntil { runBlocking { ServiceLocator.recent.channelsOnce() }.firstOrNull()?.streamId == 1 }
        // Calling the channel hook with 1 moves from channel 1 to "World Report". The banner then
        // shows its number, two spaces, and its name.
        rule.runOnIdle { PlayerKeys.onChannel!!(1) }
        shown("2  World Report")
        playing()
        assertTrue(StubServer.requests().contains("/tv/live/demo/demo/2.ts"))
        // lastChannel holds the channel that was left, stream 1, not the one now playing.
        assertEquals(1, Playback.lastChannel!!.streamId)
        // Paused, the controls stay up; resuming hides them.
        rule.onNodeWithContentDescription("Play/Pause").performClick()
        // Ten seconds pass while paused, and the title must still be shown, so the controls stay
        // visible while paused.
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithText("World Report").assertExists()
        rule.onNodeWithContentDescription("Play/Pause").performClick()
        rule.onNodeWithText("World Report").assertDoesNotExist()
    }

    @Test fun aMoviesProgressIsSavedOnLeaving() {
        // The movie starts at 1000 ms. The stream StubServer serves lasts about four seconds,
        // shown as "0:04".
        Playback.current = PlayItem("Steel Horizon", ServiceLocator.xtream.vodUrl(101, "mp4"), isLive = false,
            contentType = "vod", contentId = 101, startPositionMs = 1_000)
        // Back flips this flag, which removes the screen from composition; that removal is when
        // the progress is expected to be saved.
        var open by mutableStateOf(true)
        rule.setContent { if (open) VlcPlayerScreen(onBack = { open = false }) }
        shown("0:04") // the movie's length
        rule.onNodeWithContentDescription("Back").performClick()
        // Expects an entry for movie 101 at or beyond the 1000 ms start, with a length of 4000 to
        // 4999 ms, matching the "0:04" shown.
        rule.waitUntil(10_000) {
            runBlocking { ServiceLocator.library.continueWatching.first() }
                .any { it.contentId == 101 && it.positionMs >= 1_000 && it.durationMs in 4_000..4_999 }
        }
    }

    @Test fun aStreamThatDoesNotAnswerShowsTheFailure() {
        // StubServer has no stream 99, so opening it must show the failure text together with the
        // channel name and "Try again".
        Playback.current = live(99, "Missing Channel")
        rule.setContent { VlcPlayerScreen(onBack = {}) }
        shown(TestEnv.app.getString(R.string.play_failed_stream))
        rule.onNodeWithText("Missing Channel").assertExists()
        rule.onNodeWithText("Try again").assertExists()
    }

    @Test fun leavingReleasesThePlayerAndClearsTheKeyHooks() {
        // The app player asked for VLC, whatever the engine setting.
        Playback.forceVlc = true
        Playback.current = live(1, "Stand-in News 24")
        val nav = openPlayer("exo")
        // Zapping sets lastChannel, so finding it null afterwards shows that leaving cleared it.
        rule.runOnIdle { PlayerKeys.onChannel!!(1) }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil { nav.currentDestination?.route == "home" }
        // Lets disposal effects finish before the shared state is checked.
        rule.waitForIdle()
        assertNull(PlayerKeys.onChannel)
        assertNull(PlayerKeys.onSeek)
        assertNull(Playback.lastChannel)
        assertFalse(Playback.forceVlc)
    }
}
