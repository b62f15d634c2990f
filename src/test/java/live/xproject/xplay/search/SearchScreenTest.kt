/*
 * A Compose test of SearchScreen against the signed-in catalogue that StubServer serves. Typing
 * "RO" finds "The Wrong Wedding" and "The Long Road" but not "Night Runner". This shows the match
 * is on part of a title, in any case. Tapping each result calls the detail callback for its kind,
 * and replacing the query with letters no title contains shows "No results".
 */
package live.xproject.xplay.search

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import live.xproject.xplay.HostActivity
import live.xproject.xplay.TestEnv
import live.xproject.xplay.ui.search.SearchScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Before fun setUp() { TestEnv.signedIn() }

    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun partOfANameFindsAMovieAndASeriesThatOpenTheirDetailsAndNonsenseFindsNothing() {
        val opened = mutableListOf<String>()
        rule.setContent {
            SearchScreen(onBack = {}, onOpenPlayer = {}, onOpenVodDetail = { opened += "vod $it" }, onOpenSeriesDetail = { opened += "series $it" })
        }
        // "RO" matches "ro" in "Wrong" and "Ro" in "Road"; "Runner" contains no "ro".
        rule.onNode(hasSetTextAction()).performTextInput("RO")
        waitFor("The Long Road")
        rule.onNodeWithText("The Wrong Wedding").performClick()
        rule.onNodeWithText("The Long Road").performClick()
        // The movie reports id 103 and the series id 5001, in the order they were tapped.
        assertEquals(listOf("vod 103", "series 5001"), opened)
        rule.onAllNodesWithText("Night Runner").fetchSemanticsNodes().let { assertEquals(0, it.size) }

        // Replaces the whole query instead of appending to "RO".
        rule.onNode(hasSetTextAction()).performTextReplacement("qqzx")
        waitFor("No results")
        rule.onAllNodesWithText("The Long Road").fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }
}
