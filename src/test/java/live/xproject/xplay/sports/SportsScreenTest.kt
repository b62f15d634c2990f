/*
 * Robolectric Compose tests of SportsScreen, run against a schedule that StubServer serves at
 * /xplay/sports. Each test signs in, puts that schedule on the server, clears Playback.current,
 * renders the screen and waits for the first event, "Harbor City". It then drives the screen by
 * visible text only: it picks dates and leagues, expands events and opens channels. The `opened`
 * counter records onMatchClick calls. Playback.current shows what a channel click asked to play.
 */
package live.xproject.xplay.sports

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.sports.SportsScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w600dp-h1600dp")
class SportsScreenTest {
    /**
     * Order 0 makes the host the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    private var opened = 0

    /** The maker's schedule as the stand-in file has it (set again, so a server from elsewhere answers it too). */
    private fun serveSchedule() { StubServer.request("PUT", "/xplay/sports", File("stubs/maker/sports.json").readText()) }

    /**
     * Playback.current is reset on the type itself, so an item set by an earlier test cannot
     * satisfy the assertions in openingAFoundChannelPlaysIt.
     */
    @Before fun setUp() { TestEnv.signedIn(); serveSchedule(); Playback.current = null }

    private fun show() = rule.setContent { SportsScreen(onBack = {}, onMatchClick = { opened++ }) }
    /**
     * waitUntil throws once the 5000 ms timeout passes without the text appearing, so a missing
     * text fails the test here.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the first of possibly several nodes with this text, where onNodeWithText would fail on
     * a duplicate.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    private fun shown(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
    /**
     * Absent means no node at all, which is stricter than not being displayed.
     */
    private fun gone(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).assertCountEquals(0) }

    /**
     * Today is selected by default, so tomorrow's "Westbrook Town" must not be listed yet.
     */
    @Test fun theDateStripAndTodaysEventsLoadWithTheLiveCount() {
        show(); waitFor("Harbor City")
        shown("Yesterday", "Today", "Tomorrow", "1 live", "LIVE", "67'", "Valley Wanderers", "A. Novak")
        gone("Westbrook Town")
    }

    @Test fun aLeagueAndAnotherDateNarrowTheListAndAllLeaguesWidensIt() {
        show(); waitFor("Harbor City")
        click("Champions Cup")
        shown("Valley Wanderers"); gone("Harbor City", "A. Novak")
        click("All leagues")
        shown("Harbor City", "Valley Wanderers", "A. Novak")
        click("Tomorrow")
        // Tomorrow has no live match, so the live count disappears along with today's events.
        shown("Westbrook Town"); gone("Harbor City", "Valley Wanderers", "1 live")
    }

    @Test fun expandingAnEventListsItsPortalChannelsOrSaysNone() {
        show(); waitFor("Harbor City")
        // This event has no portal channel, so expanding it shows the no-channel message.
        click("Valley Wanderers")
        waitFor("No channel found for this event")
        click("Harbor City")
        waitFor("Goal TV")
        // The message for Valley Wanderers is gone, so expanding Harbor City must also have
        // collapsed it.
        shown("Sports Arena", "Open a channel to watch"); gone("No channel found for this event", "Tennis Center")
    }

    @Test fun openingAFoundChannelPlaysIt() {
        show(); waitFor("Harbor City")
        click("Harbor City"); waitFor("Goal TV")
        click("Goal TV")
        assertEquals(StubServer.PORTAL + "/live/demo/demo/5.ts", Playback.current?.url)
        assertEquals(true, Playback.current?.isLive)
        // Exactly one onMatchClick call is expected for one channel click.
        assertEquals(1, opened)
    }

    @Test fun aScheduleTheServiceCannotGiveShowsTheErrorWithRetry() {
        // An HTML body instead of the schedule makes the first load fail.
        StubServer.request("PUT", "/xplay/sports", "<html>Service unavailable</html>")
        show(); waitFor("Could not load the sports schedule")
        // The good schedule is put back before Retry, so only the retry can clear the error.
        serveSchedule()
        click("Retry")
        waitFor("Harbor City")
        gone("Could not load the sports schedule")
    }
}
