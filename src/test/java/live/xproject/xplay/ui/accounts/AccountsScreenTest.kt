/*
 * Compose tests of AccountsScreen with two saved accounts on the same portal, "old" and "demo".
 * setUp empties the account store, adds both accounts, renders the screen with flags for onGoHome
 * and onAddAccount, and waits for "demo" to appear. The tests check that picking a refused account
 * keeps the user on the screen, that picking a good one goes home and signs its user in, and that
 * Remove deletes an account from the store.
 */
package live.xproject.xplay.ui.accounts

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SavedAccount
import live.xproject.xplay.ui.login.awaitUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountsScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Set by onGoHome; it must stay false while a switch is refused.
     */
    private var home = false
    private var add = false

    @Before fun setUp() {
        TestEnv.init()
        runBlocking {
            // Removes every stored account first, so each test starts from exactly these two.
            ServiceLocator.accounts.list().forEach { ServiceLocator.accounts.remove(it.key) }
            ServiceLocator.accounts.upsert(SavedAccount(StubServer.PORTAL, "old", "old"))
            ServiceLocator.accounts.upsert(SavedAccount(StubServer.PORTAL, "demo", "demo"))
        }
        rule.setContent { AccountsScreen(onBack = {}, onGoHome = { home = true }, onAddAccount = { add = true }) }
        // awaitUi, not waitUntil, because the list arrives through the main looper that awaitUi
        // steps forward.
        rule.awaitUi { rule.onAllNodes(hasText("demo")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun listsAccountsAndSwitchesToOne() {
        rule.onNodeWithText("old").performClick()
        // The server refuses "old" as expired, so the screen shows the message and does not call
        // onGoHome.
        rule.awaitUi { rule.onAllNodes(hasText("expired", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(home)
        rule.onNodeWithText("demo").performClick()
        rule.awaitUi { home }
        // A successful switch also makes "demo" the current user of ServiceLocator.xtream.
        assertEquals("demo", ServiceLocator.xtream.currentUsername)
        rule.onNodeWithContentDescription("Add account").performClick()
        assertTrue(add)
    }

    @Test fun removeDeletesTheAccount() {
        // The first Remove button belongs to "old", as the checks below show.
        rule.onAllNodesWithContentDescription("Remove")[0].performClick()
        rule.awaitUi { rule.onAllNodes(hasText("old")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("demo").assertExists()
        // Checks the store itself, not only the screen.
        assertEquals(listOf("demo"), runBlocking { ServiceLocator.accounts.list().map { it.username } })
    }
}
