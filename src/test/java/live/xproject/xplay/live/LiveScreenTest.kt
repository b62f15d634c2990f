/*
 * Tests LiveScreen's category list, channel list, search, favourites, hand-off to playback and
 * catch-up section under Robolectric, signed in as demo. setUp resets the live category pins and
 * hidden flags, turns adult content off and resets the active profile before composing the screen,
 * so every test starts from the same list. The first callback counts opened channels and the
 * second records catch-up requests. All waits go through until, which also moves the main looper's
 * clock on.
 */
package live.xproject.xplay.live

import android.app.Application
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.RecentChannel
import live.xproject.xplay.ui.live.LiveScreen
import live.xproject.xplay.ui.player.Playback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private var opened = 0
    /**
     * Each (stream id, channel name) pair the screen passed to its catch-up callback.
     */
    private val catchups = mutableListOf<Pair<Int, String>>()

    @Before fun setUp() = runBlocking {
        TestEnv.signedIn()
        ServiceLocator.categoryPrefs.reset("live")
        ServiceLocator.appPrefs.setAdultAllowed(false)
        ServiceLocator.profiles.setActive("")
        rule.setContent { LiveScreen({ opened++ }, { id, name -> catchups += id to name }, {}, {}) }
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    // The looper's clock stands still under Robolectric: move it on so the screen's debounced reloads run.
    private fun until(ok: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ok() }
    /**
     * With present = false it waits for the text to disappear instead.
     */
    private fun waitFor(text: String, present: Boolean = true) = until { shown(text) == present }

    @Test fun categoriesFollowPinsHiddenAdultKidsAndRecent() {
        waitFor("News")
        assertTrue(shown("Catch-up") && shown("Sports") && shown("Kids"))
        assertTrue(!shown("XXX Adult") && !shown("Recent"))
        runBlocking {
            // Pinning category 3 and hiding category 1 must remove News and open the pinned
            // category first, whose channel Cartoon Town then shows.
            ServiceLocator.categoryPrefs.setPinned("live", "3", true)
            ServiceLocator.categoryPrefs.setHidden("live", "1", true)
        }
        waitFor("News", present = false)
        // Pinned first: the first real category is the one opened.
        waitFor("Cartoon Town")
        runBlocking { ServiceLocator.appPrefs.setAdultAllowed(true) }
        // bump is sent after the adult setting changes so the screen picks it up, and XXX Adult
        // must then appear.
        RefreshBus.bump()
        waitFor("XXX Adult")
        // A played channel (the player records it) brings the Recent section.
        runBlocking { ServiceLocator.recent.record(RecentChannel(4, "Sports Arena", 4, archive = true)) }
        waitFor("Recent")
        runBlocking {
            // A kids profile must narrow the list: Sports, the adult category and Recent vanish
            // while Kids stays.
            ServiceLocator.profiles.upsert(Profile("kid", "Kid", 0xFF2EAD6B, isKids = true))
            ServiceLocator.profiles.setActive("kid")
        }
        RefreshBus.bump()
        waitFor("Sports", present = false)
        assertTrue(shown("Kids") && !shown("XXX Adult") && !shown("Recent"))
    }

    @Test fun categoryShowsItsChannelsWithWhatIsOnAndSearchFilters() {
        waitFor("Stand-in News 24")
        // What is on now, from the stand-in's EPG of channel 1.
        val shows = listOf("Morning Headlines", "World Desk", "Market Watch", "Weather Now")
        // Any one of these titles is enough, since which one is on depends on the clock.
        until { shows.any(::shown) }
        rule.onNodeWithText("Sports").performClick()
        waitFor("Goal TV")
        assertTrue(shown("Sports Arena") && !shown("Stand-in News 24"))
        // Typing into the only text field filters the shown channels: "arena" keeps Sports Arena
        // and drops Goal TV.
        rule.onNode(hasSetTextAction()).performTextInput("arena")
        waitFor("Goal TV", present = false)
        assertTrue(shown("Sports Arena"))
    }

    @Test fun aFailedOrLateCategoryLeavesTheNextOneShown() {
        waitFor("Stand-in News 24")
        // Signed out, loading Sports must fail and offer Retry. After signing back in, category 1
        // is slowed so that News answers after Kids is shown, and that late answer must not
        // replace Kids.
        runBlocking { ServiceLocator.xtream.logout() }
        rule.onNodeWithText("Sports").performClick()
        waitFor("Retry")
        TestEnv.signedIn()
        StubServer.request("PUT", "/_slow/1", "1.5")
        rule.onNodeWithText("News").performClick()
        rule.onNodeWithText("Kids").performClick()
        waitFor("Cartoon Town")
        // Showing Kids must also clear the earlier error.
        assertTrue(!shown("Retry"))
        // News answers after Kids was shown.
        Thread.sleep(2_000); rule.waitForIdle()
        assertTrue(shown("Cartoon Town") && !shown("Stand-in News 24"))
        StubServer.request("PUT", "/_slow/1", "0")
    }

    @Test fun starTogglesTheFavourite() {
        waitFor("Business Today")
        // Reads the live favourite ids from the first value of the library's favourites flow.
        val favs = { runBlocking { ServiceLocator.library.favorites.first() }.filter { it.type == "live" }.map { it.id } }
        val before = favs()
        rule.onNode(hasSetTextAction()).performTextInput("business")
        waitFor("Stand-in News 24", present = false)
        // The favourites are read first, so the test works whichever state stream 3 starts in. It
        // presses the star with the matching label, then waits for the stored state to flip and
        // for that label to disappear.
        val star = if (3 in before) "Remove from favourites" else "Add to favourites"
        rule.onNodeWithContentDescription(star).performClick()
        rule.waitUntil(10_000) { (3 in favs()) != (3 in before) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(star)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun tappingAChannelHandsPlaybackTheItemAndZapList() {
        waitFor("World Report")
        // Filtering on "r" leaves World Report as the only News channel, so the zap list must hold
        // stream 2 alone.
        rule.onNode(hasSetTextAction()).performTextInput("r")
        waitFor("Stand-in News 24", present = false)
        rule.onNodeWithText("World Report").performClick()
        until { opened == 1 }
        val item = Playback.current!!
        assertEquals("World Report", item.title)
        // World Report must be live with an archive, use the demo live .ts URL for stream 2 and
        // carry a subtitle that is not blank.
        assertTrue(item.isLive && item.hasArchive && item.url.endsWith("/tv/live/demo/demo/2.ts"))
        assertTrue(!item.subtitle.isNullOrBlank())
        // The zap list is the filtered list shown.
        assertEquals(listOf(2), Playback.channels.map { it.streamId })
    }

    @Test fun catchupSectionListsArchiveChannelsAndOpensCatchup() {
        waitFor("Catch-up")
        rule.onNodeWithText("Catch-up").performClick()
        waitFor("Sports Arena")
        // Only archive channels are listed, so Business Today must be absent.
        assertTrue(shown("Stand-in News 24") && shown("World Report") && !shown("Business Today"))
        rule.onNodeWithText("Sports Arena").performClick()
        rule.waitForIdle()
        // Tapping an archive channel must go to the catch-up callback with its id and name, and
        // never to the player.
        assertEquals(listOf(4 to "Sports Arena"), catchups)
        assertEquals(0, opened)
    }
}
