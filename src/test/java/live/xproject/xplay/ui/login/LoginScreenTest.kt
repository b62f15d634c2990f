/*
 * Compose tests of LoginScreen against StubServer. Each test first clears the saved session and
 * every saved account, then renders the screen with a flag for onConnected. signIn fills the
 * fields by their labels and taps Connect. A good login must call onConnected and save both the
 * session and the account. Each failure case must show its own message and leave nothing saved: a
 * wrong password, an empty field, an expired line, an unreachable server or a refused activation
 * code. assertNothingSaved checks that all three places stay empty.
 */
package live.xproject.xplay.ui.login

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private var connected = false
    /**
     * A getter, so each access builds a new SessionStore over the test application.
     */
    private val session get() = SessionStore(TestEnv.app)

    @Before fun setUp() {
        TestEnv.init()
        runBlocking {
            session.clear()
            ServiceLocator.accounts.list().forEach { ServiceLocator.accounts.remove(it.key) }
        }
        rule.setContent { LoginScreen(onConnected = { connected = true }) }
    }

    private fun signIn(portal: String, user: String, pass: String) {
        // An empty value skips its field, so emptyFieldShowsAnError can leave the password blank.
        if (portal.isNotEmpty()) rule.onNodeWithText("Portal URL").performTextInput(portal)
        if (user.isNotEmpty()) rule.onNodeWithText("Username").performTextInput(user)
        if (pass.isNotEmpty()) rule.onNodeWithText("Password").performTextInput(pass)
        // The form scrolls, so Connect is brought into view before the click.
        rule.onNodeWithText("Connect").performScrollTo().performClick()
    }

    /**
     * Matches on a substring, because the server's message may appear inside longer text.
     */
    private fun waitForText(text: String) = rule.awaitUi {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun assertNothingSaved() = runBlocking {
        assertTrue(!connected)
        assertNull(session.current())
        assertTrue(ServiceLocator.accounts.list().isEmpty())
    }

    @Test fun goodDetailsConnectAndSaveTheAccount() {
        signIn(StubServer.PORTAL, "demo", "demo")
        rule.awaitUi { connected }
        runBlocking {
            assertEquals("demo", session.current()!!.username)
            assertEquals(listOf("demo"), ServiceLocator.accounts.list().map { it.username })
        }
    }

    @Test fun wrongPasswordShowsAnError() {
        signIn(StubServer.PORTAL, "demo", "nope")
        waitForText("Invalid username or password")
        assertNothingSaved()
    }

    @Test fun emptyFieldShowsAnError() {
        signIn(StubServer.PORTAL, "demo", "")
        // No wait here: the empty field is caught on the click itself, before any request.
        rule.onNodeWithText("Please fill in every field").assertExists()
        assertNothingSaved()
    }

    @Test fun refusedLineAndDeadServerShowWhy() {
        signIn(StubServer.PORTAL, "old", "old")
        waitForText("expired")
        // The portal field is found by the URL typed into it, then cleared so that its label can
        // be matched again.
        rule.onNodeWithText(StubServer.PORTAL).performTextClearance()
        // An address the test expects to be unreachable; the username and password fields still
        // hold "old".
        rule.onNodeWithText("Portal URL").performTextInput("http://127.0.0.1:9")
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        waitForText("Server unreachable")
        assertNothingSaved()
    }

    @Test fun codeIsRefusedWithTheServiceMessage() {
        // Activation takes a separate path from the username and password form, and the service's
        // refusal text must be shown.
        rule.onNodeWithText("Activation code").performTextInput("ABCD-1234")
        rule.onNodeWithText("Activate").performScrollTo().performClick()
        waitForText("not valid or has already been used")
        assertNothingSaved()
    }
}
