/*
 * Drives MainActivity end to end under Robolectric against the local server that StubServer
 * starts. The tests check results through on-screen text and through the request paths that server
 * records. Each test first prepares stored state such as the session, profiles or prefs. start
 * then clears the server's request log and launches the activity. The helpers wait up to 20
 * seconds for a text or a tappable node, and print the screen's texts when a wait times out.
 */
package live.xproject.xplay.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.MainActivity
import live.xproject.xplay.R
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.makerPrefs
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.SessionStore
import live.xproject.xplay.ui.login.awaitUi
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBlue
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as a user starts it: MainActivity through XPlayApp, against the stand-in server. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
class AppStartTest {
    companion object {
        /**
         * Started once for the whole class, before any test launches the activity.
         */
        @BeforeClass @JvmStatic fun server() = StubServer.ensure()
    }

    // Effects run on the main thread, as on a device, so navigation after a network call stays there.
    @get:Rule val rule = createEmptyComposeRule(effectContext = Dispatchers.Main)
    /**
     * Set only by start. close checks isInitialized, so a test that never launches still ends
     * cleanly.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    private fun str(id: Int) = TestEnv.app.getString(id)
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = try { rule.awaitUi(20_000) { shown(text) } } catch (e: Throwable) { dump(); throw e }
    /** Prints the texts on screen when a wait fails. */
    private fun dump() = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .forEach { println("ON SCREEN " + it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }) }
    /**
     * Single-character labels such as the profile initials "M" and "K" must match exactly, or any
     * text containing that letter would match. Longer labels match as substrings. A content
     * description also matches, so icon-only buttons can be found by their description.
     */
    private fun matcher(label: String): SemanticsMatcher = hasText(label, substring = label.length > 1) or hasContentDescription(label)

    private fun tap(label: String) {
        try { rule.awaitUi(20_000) { rule.onAllNodes(matcher(label)).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { dump(); throw e }
        val node = rule.onAllNodes(matcher(label))[0]
        // Scrolling fails for a node outside a scrollable container, so that failure is ignored
        // and the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Goes through the activity's back dispatcher as the system button would, then waits for
     * composition to settle.
     */
    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /**
     * Clearing and then optionally saving makes every launch begin from a known session. The saved
     * line is both username and password, e.g. "old"/"old".
     */
    private fun start(session: Boolean, line: String = "demo") {
        runBlocking {
            val store = SessionStore(TestEnv.app)
            store.clear()
            if (session) store.save(StubServer.PORTAL, line, line, "UTC")
        }
        // Cleared before launch, so later checks on requests see only this test's traffic.
        StubServer.clearRequests()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** From intro with a saved session: Begin, the profile, home. */
    private fun toHome() {
        start(session = true)
        tap(str(R.string.intro_begin))
        tap("M")
        waitFor("Stand-in News 24")
    }

    @Test fun firstStartSignsInPicksAProfileAndPlays() {
        start(session = false)
        waitFor(str(R.string.intro_begin))
        // Awaits BrandState first and then the same name on screen, so the test checks both the
        // value and its rendering.
        rule.awaitUi { BrandState.appName == "XPlay Stub TV" }
        waitFor("XPlay Stub TV")
        tap(str(R.string.intro_begin))
        waitFor(str(R.string.login_connect))
        rule.onNode(hasText(str(R.string.login_portal))).performTextInput(StubServer.PORTAL)
        rule.onNode(hasText(str(R.string.login_username))).performTextInput("demo")
        rule.onNode(hasText(str(R.string.login_password))).performTextInput("demo")
        tap(str(R.string.login_connect))
        waitFor(str(R.string.whos_watching))
        tap("M")
        tap("Stand-in News 24")
        // Playback is confirmed by the URL the server was asked for: live stream 1 under the demo
        // credentials.
        rule.awaitUi(20_000) { StubServer.requests().contains("/tv/live/demo/demo/1.ts") }
        back()
        waitFor(str(R.string.live_search_hint))
        // Back twice on Live leaves the app.
        back(); back()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun theChosenAccentShowsAfterARestart() {
        // The accent is saved before launch. The test passes once the theme colour XBlue reads
        // exactly Color.Red after start.
        runBlocking { TestEnv.init(); ServiceLocator.appPrefs.setThemeAccent("#FF0000") }
        start(session = false)
        rule.awaitUi { XBlue == Color.Red }
    }

    @Test fun aKidsProfileUnderTheMasterPinStaysOnThePlayer() {
        runBlocking {
            TestEnv.init()
            ServiceLocator.profiles.upsert(Profile("kid", "Kid", 0xFF2EAD6B, isKids = true))
            ServiceLocator.profiles.setMasterPin("1234", true)
        }
        start(session = true)
        tap(str(R.string.intro_begin)); tap("K")
        tap("Cartoon Town")
        rule.awaitUi(20_000) { StubServer.requests().contains("/tv/live/demo/demo/8.ts") }
        // The player's own back is ignored; the app stays on the player.
        tap(str(R.string.back))
        // An always-true wait only lets pending work settle before the negative check below.
        rule.awaitUi { true }
        assertTrue(!shown(str(R.string.live_search_hint)))
        // The stores outlive the test; the next start finds the default profile alone.
        runBlocking { ServiceLocator.profiles.delete("kid"); ServiceLocator.profiles.setMasterPin("", false) }
    }

    @Test fun secondStartRestoresTheSavedSession() {
        start(session = true)
        tap(str(R.string.intro_begin))
        waitFor(str(R.string.whos_watching))
        // currentUsername confirms the saved line reached the client, not only that the profile
        // picker appeared.
        assertEquals("demo", ServiceLocator.xtream.currentUsername)
    }

    @Test fun anExpiredSavedLineIsToldSoOnHome() {
        // The store's first read and write happen here, not racing the profiles screen's.
        runBlocking { TestEnv.init(); ServiceLocator.profiles.ensureDefault() }
        // The test expects the server to report the line "old" as expired, and home to say so.
        start(session = true, line = "old")
        tap(str(R.string.intro_begin)); tap("M")
        waitFor(str(R.string.account_expired))
    }

    @Test fun aGrantedTrialThatHasEndedOpensItsNoticeAtStart() {
        // As an earlier, granted trial would have left it.
        makerPrefs(TestEnv.app).edit().putLong("trial_expires_at", System.currentTimeMillis() - 60_000).commit()
        // With the expiry a minute in the past, the notice is awaited without any tap on Begin.
        // Continue must then reach Live, which is recognised by its search hint.
        start(session = true)
        waitFor(str(R.string.trial_ended_title))
        tap(str(R.string.trial_continue))
        waitFor(str(R.string.live_search_hint))
    }

    @Test fun introOffersThePaywallAndTheTrial() {
        start(session = false)
        tap(str(R.string.intro_have_code))
        waitFor(str(R.string.trial_start))
        back()
        tap(str(R.string.intro_buy))
        waitFor(str(R.string.paywall_checkout))
    }

    @Test fun everyRouteOpensFromWhereTheAppOffersIt() {
        // One launch visits every route in turn: open it, wait for a text it shows, go back. A
        // failing step therefore leaves the later routes untried.
        toHome()
        // Live's own routes: guide, multiview, catch-up.
        tap(str(R.string.guide_title)); waitFor(str(R.string.guide_title)); back()
        tap(str(R.string.live_multiview)); waitFor(str(R.string.multiview_title)); back()
        tap(str(R.string.catchup)); tap("Stand-in News 24")
        // Catch-up is checked by request: a get_simple_data_table call with stream_id=1. The \b
        // stops ids such as 10 or 12 from matching.
        rule.awaitUi(20_000) { Regex("get_simple_data_table[^\"]*stream_id=1\\b").containsMatchIn(StubServer.requests()) }
        back()
        // Header buttons: refresh reloads the catalogue.
        StubServer.clearRequests()
        tap("Refresh")
        rule.awaitUi(20_000) { StubServer.requests().contains("get_live_categories") }
        tap(str(R.string.sports_title)); waitFor(str(R.string.sports_all_leagues)); back()
        tap("Search"); waitFor(str(R.string.search_title)); back()
        // Tabs and the details behind them.
        // Back on another tab returns to Live.
        tap(str(R.string.tab_movies)); waitFor("Night Runner"); back(); waitFor(str(R.string.live_search_hint))
        tap(str(R.string.tab_movies)); tap("Steel Horizon"); waitFor(str(R.string.play)); back()
        tap(str(R.string.tab_series)); tap("The Long Road"); waitFor("E1."); back()
        tap(str(R.string.tab_mylist))
        tap(str(R.string.downloads_title)); waitFor(str(R.string.downloads_empty)); back()
        tap(str(R.string.recordings_title)); waitFor(str(R.string.recordings_title)); back()
        // Settings entries.
        tap(str(R.string.tab_settings))
        tap(str(R.string.settings_accounts)); waitFor(str(R.string.accounts_title)); back()
        tap(str(R.string.settings_categories)); waitFor("News"); back()
        tap(str(R.string.settings_reminders)); waitFor("No reminders"); back()
        tap(str(R.string.settings_vpn)); waitFor(str(R.string.vpn_open_settings)); back()
        // The last step stays on the profile picker without going back; close shuts the activity
        // afterwards.
        tap(str(R.string.settings_switch_profile)); waitFor(str(R.string.whos_watching))
    }
}
