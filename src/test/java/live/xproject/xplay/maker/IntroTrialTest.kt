/*
 * Each test composes one screen of the sign-up flow, from the intro to the paywall, with callbacks
 * that record where the screen would navigate. Toasts and started activities are read from
 * Robolectric shadows. setUp signs out and sends DELETE /_received. tearDown sends DELETE
 * /_overrides after every test, including a failed one, because two tests change server answers
 * with PUT. The compose rule runs on a StandardTestDispatcher, and waitForText polls with
 * substring matching for up to 10 s.
 */
package live.xproject.xplay.maker

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ActivationGate
import live.xproject.xplay.core.Entitlement
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.Trial
import live.xproject.xplay.ui.home.ExpiryBanner
import live.xproject.xplay.ui.intro.IntroScreen
import live.xproject.xplay.ui.paywall.PaywallScreen
import live.xproject.xplay.ui.trial.TrialEndedScreen
import live.xproject.xplay.ui.trial.TrialStartScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Intro, trial, paywall and expiry against the stand-in, whose trial, licence and billing answers refuse. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntroTrialTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val repo get() = ServiceLocator.xtream
    /**
     * The checkout address that both the Buy button and the paywall are expected to open.
     */
    private val checkout = "${StubServer.BASE}/xplay/checkout.html"

    @Before fun setUp() { TestEnv.init(); runBlocking { repo.logout() }; StubServer.request("DELETE", "/_received") }
    @After fun tearDown() { StubServer.request("DELETE", "/_overrides") }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Composes the intro with callbacks that do nothing unless a test passes its own.
     */
    private fun intro(onBegin: () -> Unit = {}, onBuy: (String?) -> Unit = {}, onTestDrive: () -> Unit = {}) =
        rule.setContent { IntroScreen(onBegin = onBegin, onBuy = onBuy, onHaveCode = {}, onTestDrive = onTestDrive) }

    @Test fun beginRestoresTheSavedSessionElseGoesToSignIn() {
        val went = mutableListOf<String>()
        rule.setContent {
            val scope = rememberCoroutineScope()
            // As IntroRouteContent's onBegin.
            IntroScreen(onBegin = { scope.launch { went += if (repo.restore()) "profiles" else "login" } },
                onBuy = {}, onHaveCode = {}, onTestDrive = {})
        }
        // With no session, the first Begin must lead to login. After a successful sign-in, the
        // second must lead to profiles.
        rule.onNodeWithText("Begin").performClick()
        rule.waitUntil(10_000) { went.size == 1 }
        runBlocking { repo.login(StubServer.PORTAL, "demo", "demo").getOrThrow() }
        rule.onNodeWithText("Begin").performClick()
        rule.waitUntil(10_000) { went.size == 2 }
        assertEquals(listOf("login", "profiles"), went)
    }

    @Test fun buyHandsOnTheCheckoutPage() {
        // Starts as "none", so the blank check in the next test also proves that onBuy was called.
        var url: String? = "none"
        intro(onBuy = { url = it })
        waitForText("Buy · 9.99 EUR / month")
        rule.onNodeWithText("Buy · 9.99 EUR / month").performClick()
        assertEquals(checkout, url)
    }

    @Test fun buyWithoutACheckoutPageHandsOnNone() {
        // Replaces the trial info with one whose subscribe field is empty. The button label then
        // takes the new price, and onBuy must receive null or blank.
        StubServer.request("PUT", "/xplay/trial_info", """{"hours": 12, "price": "5 EUR", "subscribe": ""}""")
        var url: String? = "none"
        intro(onBuy = { url = it })
        waitForText("Buy · 5 EUR")
        rule.onNodeWithText("Buy · 5 EUR").performClick()
        assertTrue(url.isNullOrBlank())
    }

    @Test fun testDriveIsRefusedAndGrantsNothing() {
        var granted: Boolean? = null
        rule.setContent {
            val scope = rememberCoroutineScope()
            IntroScreen(onBegin = {}, onBuy = {}, onHaveCode = {},
                onTestDrive = { scope.launch { granted = Trial.seedTestDrive(rule.activity) } })
        }
        // The test drive must be refused: seedTestDrive returns false, a toast says so and no
        // account is signed in.
        rule.onNodeWithText("Test drive").performClick()
        rule.waitUntil(10_000) { granted != null }
        assertFalse(granted!!)
        rule.waitForIdle()
        assertEquals("The test drive is not available right now.", ShadowToast.getTextOfLatestToast())
        assertEquals("", repo.currentUsername)
    }

    @Test fun aRefusedTrialShowsItsMessageAndGrantsNothing() {
        // ActivationGate is initialised with the activity first and must start out not activated.
        runBlocking { ActivationGate.init(rule.activity) }
        assertFalse(ActivationGate.activated)
        var started = false
        var activated = false
        var haveCode = false
        rule.setContent {
            TrialStartScreen(onStartTrial = { started = true }, onAlreadyHaveCode = { haveCode = true }, onActivated = { activated = true })
        }
        waitForText("24 hours free")
        rule.onNodeWithText("Then 9.99 EUR / month").assertExists()
        rule.onNodeWithText("Contact: @xplay_stand_in").assertExists()
        // Starting the trial must be refused: the refusal text shows, no callback fires and
        // Trial.expiresAt stays 0.
        rule.onNodeWithText("Start free trial").performClick()
        waitForText("Free trials are not available for this device.")
        assertFalse(started || activated)
        assertEquals("", repo.currentUsername)
        assertEquals(0L, Trial.expiresAt)
        rule.onNodeWithText("I already have a code").performClick()
        assertTrue(haveCode)
    }

    @Test fun thePaywallPurchaseStaysUnpaid() {
        var subscribed = false
        var loggedOut = false
        rule.setContent { PaywallScreen(onBack = {}, onSubscribed = { subscribed = true }, onLogout = { loggedOut = true }) }
        waitForText("9.99 EUR / month")
        rule.onNodeWithText("Open checkout").performClick()
        // Open checkout must start an activity whose data is the checkout URL, as recorded by the
        // activity shadow.
        assertEquals(checkout, shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("I have paid").performClick()
        waitForText("No payment has been found yet.")
        assertFalse(subscribed || Entitlement.paid)
        // Only a billing answer of paid, set here by the test, lets the purchase through.
        StubServer.request("PUT", "/xplay/entitlement", """{"paid": true}""")
        rule.onNodeWithText("I have paid").performClick()
        rule.waitUntil(10_000) { subscribed }
        rule.onNodeWithText("Log out").performClick()
        assertTrue(loggedOut)
    }

    @Test fun theTrialEndedScreenGoesOnBothWays() {
        val ways = mutableListOf<String>()
        // Each button must call its own callback, in the order pressed.
        rule.setContent { TrialEndedScreen(onSeePlans = { ways += "plans" }, onContinue = { ways += "continue" }) }
        rule.onNodeWithText("See plans").performClick()
        rule.onNodeWithText("Continue").performClick()
        assertEquals(listOf("plans", "continue"), ways)
    }

    @Test fun theExpiryBannerWarnsOfALineThatExpiresSoon() {
        // Signing in as soon is expected to give a line close to expiry, which the banner must
        // report in days.
        runBlocking { repo.login(StubServer.PORTAL, "soon", "soon").getOrThrow() }
        rule.setContent { ExpiryBanner() }
        waitForText("Your subscription expires in 3 days")
    }
}
