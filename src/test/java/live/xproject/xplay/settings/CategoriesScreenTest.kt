/*
 * Compose tests of the category manager, checked through the stored hidden and pinned category
 * preferences instead of the UI alone. Each action is found by its content description on the row
 * whose text it lines up with. A waiting helper polls the suspending preference reads until the
 * change lands. The tests cover live, movie and series tabs separately. They show that Reset only
 * affects the tab shown and that adult categories appear once allowed.
 */
package live.xproject.xplay.settings

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.categories.CategoriesScreen
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoriesScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * A getter reads ServiceLocator on each use instead of capturing it when the test object is
     * built, which happens before setUp runs.
     */
    private val prefs get() = ServiceLocator.categoryPrefs

    @Before fun setUp() {
        TestEnv.signedIn()
        // Clears hidden and pinned choices for all three kinds and turns adult off, so each test
        // starts from the same state.
        runBlocking { listOf("live", "vod", "series").forEach { prefs.reset(it) }; ServiceLocator.appPrefs.setAdultAllowed(false) }
        rule.setContent { CategoriesScreen(onBack = {}) }
    }

    private fun shown(text: String) = rule.waitUntil(20000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Runs the suspending check blocking on each poll of waitUntil.
     */
    private fun until(check: suspend () -> Boolean) = rule.waitUntil(20000) { runBlocking { check() } }
    /** Taps the action [desc] ("Hide", "Show", "Pin to top", "Move up" …) on the row named [row]. */
    private fun tap(desc: String, row: String) {
        // Returns the index of the first [desc] button whose vertical bounds contain the row's
        // centre, or -1 when none does. For example, a row centred at y 150 matches a button
        // spanning 120 to 180.
        fun index(): Int {
            val y = rule.onNodeWithText(row).fetchSemanticsNode().boundsInRoot.center.y
            return rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }
        }
        // Waits until the button exists; "Show", for one, only appears once the row is hidden.
        rule.waitUntil(20000) { index() >= 0 }
        // The index is looked up again, since the layout may have moved while waiting.
        rule.onAllNodesWithContentDescription(desc)[index()].performClick()
    }

    @Test fun liveCategoriesAreHiddenShownPinnedMovedAndReset() {
        shown("News")
        // Sports is stored as category id "2".
        tap("Hide", "Sports"); until { prefs.hiddenOnce("live") == setOf("2") }
        tap("Show", "Sports"); until { prefs.hiddenOnce("live").isEmpty() }
        // Pinning Kids (id "3") and then News (id "1") stores ["3", "1"], so a new pin goes to the
        // end. Moving News up swaps them.
        tap("Pin to top", "Kids"); tap("Pin to top", "News"); until { prefs.pinnedOnce("live") == listOf("3", "1") }
        tap("Move up", "News"); until { prefs.pinnedOnce("live") == listOf("1", "3") }
        tap("Hide", "Sports"); until { prefs.hiddenOnce("live") == setOf("2") }
        // Reset clears both hidden and pinned entries for live.
        rule.onNodeWithText("Reset").performClick()
        until { prefs.hiddenOnce("live").isEmpty() && prefs.pinnedOnce("live").isEmpty() }
    }

    @Test fun moviesAndSeriesKeepTheirOwnChoicesAndResetOnlyTheirOwn() {
        shown("News")
        rule.onNodeWithText("Movies").performClick(); shown("Action")
        tap("Hide", "Action"); tap("Pin to top", "Comedy")
        until { prefs.hiddenOnce("vod") == setOf("10") && prefs.pinnedOnce("vod") == listOf("11") }
        rule.onNodeWithText("Series").performClick(); shown("Drama")
        tap("Hide", "Drama"); until { prefs.hiddenOnce("series") == setOf("20") }
        // Reset on the Series tab must leave the movie choices checked next untouched.
        rule.onNodeWithText("Reset").performClick()
        until { prefs.hiddenOnce("series").isEmpty() }
        until { prefs.hiddenOnce("vod") == setOf("10") && prefs.pinnedOnce("vod") == listOf("11") }
    }

    @Test fun adultCategoriesShowOnceAllowed() {
        shown("News"); rule.onAllNodesWithText("XXX Adult").assertCountEquals(0)
        // Allowed after the screen is shown; the test then goes to Movies and back to Live TV
        // before expecting "XXX Adult".
        runBlocking { ServiceLocator.appPrefs.setAdultAllowed(true) }
        rule.onNodeWithText("Movies").performClick(); shown("Action")
        rule.onNodeWithText("Live TV").performClick(); shown("XXX Adult")
    }
}
