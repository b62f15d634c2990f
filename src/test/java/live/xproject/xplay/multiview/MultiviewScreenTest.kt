/*
 * Tests the multiview screen: channels are added through a searchable picker into at most four
 * tiles, each tile plays its own stream, one tile is selected at a time, and a tile can open full
 * screen. Tiles live in the global MultiviewState, which setUp empties along with Playback. show()
 * seeds tiles by stream id from the portal's live list before composing the screen, and search,
 * pick and gone act on the picker's text field and result rows.
 */
package live.xproject.xplay.multiview

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.multiview.MultiviewScreen
import live.xproject.xplay.ui.multiview.MultiviewState
import live.xproject.xplay.ui.player.Playback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w600dp-h1600dp")
class MultiviewScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * Counts onOpenPlayer calls made by the screen.
     */
    private var opened = 0

    @Before fun setUp() {
        TestEnv.signedIn(); StubServer.clearRequests()
        // MultiviewState and Playback are globals, so state left by other tests is cleared.
        MultiviewState.tiles.clear(); Playback.current = null; Playback.channels = emptyList()
    }

    /**
     * Looks up each id in the full live list; first throws if an id is not there.
     */
    private fun show(vararg ids: Int) {
        val all = runBlocking { ServiceLocator.xtream.liveStreams() }
        ids.forEach { id -> MultiviewState.add(all.first { it.streamId == id }) }
        rule.setContent { MultiviewScreen(onBack = {}, onOpenPlayer = { opened++ }) }
    }
    private fun ids() = MultiviewState.tiles.map { it.streamId }
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).assertCountEquals(0) }
    /**
     * The picker's search box is the one node with a set-text action.
     */
    private fun search(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q)
    /**
     * Opens the picker, filters by q and taps the result named name.
     */
    private fun pick(q: String, name: String) {
        rule.onNodeWithContentDescription("Add channel").performClick()
        search(q); rule.onNodeWithText(name).performClick()
    }

    @Test fun channelsAddedThroughThePickerPlayInTilesOnceEachAndUpToFour() {
        show()
        rule.onNodeWithContentDescription("Add channel").performClick()
        waitFor("Goal TV")
        search("goal")
        // Searching "goal" must hide the channels whose names don't match.
        gone("Sports Arena", "World Report")
        rule.onNodeWithText("Goal TV").performClick()
        pick("world", "World Report")
        pick("cartoon", "Cartoon Town")
        // Tiles keep the order they were added in: Goal TV 5, World Report 2, Cartoon Town 8.
        assertEquals(listOf(5, 2, 8), ids())
        listOf("Goal TV", "World Report", "Cartoon Town").forEach { rule.onNodeWithText(it).assertExists() }
        // Each tile's own player asks the portal for its stream.
        rule.waitUntil(10_000) { StubServer.requests().let { r -> listOf(5, 2, 8).all { "/tv/live/demo/demo/$it.ts" in r } } }

        // Picking a channel that already has a tile is refused with a toast and leaves the tiles
        // as they were.
        pick("goal", "Goal TV")
        assertEquals("This channel is already shown", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(5, 2, 8), ids())
        // The picker stays open after the refusal, so a search and a tap add a fourth tile.
        search("tennis"); rule.onNodeWithText("Tennis Center").performClick()
        assertEquals(listOf(5, 2, 8, 7), ids())
        // At four tiles the add button is gone.
        rule.onAllNodesWithContentDescription("Add channel").assertCountEquals(0)
        // A direct add also refuses a fifth channel, returning false.
        assertFalse(MultiviewState.add(runBlocking { ServiceLocator.xtream.liveStreams() }.first { it.streamId == 1 }))
    }

    @Test fun selectingATileFocusesItAloneAndRemovingTheFocusedOneHandsFocusOn() {
        show(4, 5, 7)
        // The first tile starts selected.
        rule.onNodeWithText("Sports Arena").assertIsSelected()
        rule.onNodeWithText("Goal TV").performClick()
        rule.onNodeWithText("Goal TV").assertIsSelected()
        rule.onNodeWithText("Sports Arena").assertIsNotSelected()
        rule.onNodeWithText("Tennis Center").assertIsNotSelected()
        // Index 1 of the Remove buttons is Goal TV's, the second of tiles 4, 5, 7.
        rule.onAllNodesWithContentDescription("Remove")[1].performClick()
        gone("Goal TV")
        assertEquals(listOf(4, 7), ids())
        // Removing the selected tile passes selection to the first tile left.
        rule.onNodeWithText("Sports Arena").assertIsSelected()
    }

    @Test fun openingATileFullScreenSetsItAndTheTilesAsZapListAndOpensThePlayer() {
        show(4, 5, 7)
        // Index 1 is Goal TV, stream 5.
        rule.onAllNodesWithContentDescription("Full screen")[1].performClick()
        val item = Playback.current!!
        assertEquals(StubServer.PORTAL + "/live/demo/demo/5.ts", item.url)
        assertEquals("Goal TV", item.title)
        assertEquals(StubServer.BASE + "/img/ch5.png", item.logo)
        assertEquals(true, item.isLive)
        // The zap list is every tile in tile order, not just the opened one.
        assertEquals(listOf(4, 5, 7), Playback.channels.map { it.streamId })
        assertEquals(1, opened)
    }
}
