/*
 * Compose tests of VodScreen's movies tab on a 320dp-wide screen, with StubServer's catalogue. The
 * first test picks a category, filters titles by a name, checks the order of titles by their left
 * edges, switches the sort to A–Z and opens a movie through onOpenMovie. The second test makes one
 * category load fail and another answer late. The category chosen last must stay shown, and an old
 * error must not come back.
 */
package live.xproject.xplay.vod

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.vod.VodScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w320dp-h1200dp")
class VodScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * Movie ids passed to onOpenMovie, in call order.
     */
    private val opened = mutableListOf<Int>()

    @Before fun setUp() { TestEnv.signedIn() }

    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.onAllNodesWithText(text).assertCountEquals(0)
    /**
     * Left edge of the first node with this text; comparing edges gives the order of cards in a
     * row.
     */
    private fun left(text: String) = rule.onAllNodesWithText(text).onFirst().getBoundsInRoot().left

    @Test fun theMoviesTabListsACategoryFiltersByNameSortsAndOpensAMovie() {
        rule.setContent { VodScreen(onOpenMovie = { opened += it }, onPlayRecent = {}) }
        // The first category (Action) is shown; the recent row's first cards are the newest: 103, 101, 105.
        waitFor("Night Runner"); gone("Space Puppies")
        rule.onNodeWithText("Comedy").performClick()
        waitFor("Office Party"); gone("Night Runner")

        // The name filter hides the recent row and the titles that do not match.
        rule.onNode(hasSetTextAction()).performTextInput("wed")
        waitFor("The Wrong Wedding"); gone("Office Party")
        // Both titles contain "o", so both are listed again.
        rule.onNode(hasSetTextAction()).performTextReplacement("o")
        waitFor("Office Party")
        // In the default order, The Wrong Wedding comes before Office Party; A–Z must reverse
        // this.
        assertTrue(left("The Wrong Wedding") < left("Office Party"))
        rule.onNodeWithText("A–Z").performClick(); rule.waitForIdle()
        assertTrue(left("Office Party") < left("The Wrong Wedding"))

        rule.onNodeWithText("Office Party").performClick()
        // Office Party is movie 104.
        assertEquals(listOf(104), opened)
    }

    @Test fun aFailedOrLateCategoryLeavesTheNextOneShown() {
        rule.setContent { VodScreen(onOpenMovie = {}, onPlayRecent = {}) }
        // Only a Kids title has this name, and the filter hides the recent row.
        rule.onNode(hasSetTextAction()).performTextInput("Little")
        // "Little" matches nothing in the first category, so the empty message shows.
        waitFor("Nothing here")
        // After logout the Comedy load fails and offers Retry.
        runBlocking { ServiceLocator.xtream.logout() }
        rule.onNodeWithText("Comedy").performClick()
        waitFor("Retry")
        TestEnv.signedIn()
        // Makes StubServer answer slowly, so the Action load is still pending when Kids is chosen.
        StubServer.request("PUT", "/_slow/10", "1.5")
        rule.onNodeWithText("Action").performClick()
        rule.onAllNodesWithText("Kids").onFirst().performClick()
        waitFor("Little Dragon")
        // Action answers after Kids was shown.
        Thread.sleep(2_000); rule.waitForIdle()
        rule.onNodeWithText("Little Dragon").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        // Retry from the failed Comedy load must not come back in the Kids category.
        waitFor("Nothing here"); gone("Retry")
        // Puts the server's delay setting back, so later requests answer at normal speed.
        StubServer.request("PUT", "/_slow/10", "0")
    }
}
