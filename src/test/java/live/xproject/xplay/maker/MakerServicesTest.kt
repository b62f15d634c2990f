/*
 * Exercises the app maker's services end to end against the local stub server: branding and news
 * from the remote config, one-time notices, install pings and stream reports, update offers, the
 * device guard, activation links, the overlay and failure reports. Tests read what the server
 * received through received(), which reads the server's log under /_received, and change its
 * answers with put(), which writes overrides under /xplay/. setUp empties the log and tearDown
 * drops the overrides, so every test starts from the default answers and an empty log.
 */
package live.xproject.xplay.maker

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.BrandCache
import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.core.Notices
import live.xproject.xplay.core.Overlay
import live.xproject.xplay.core.PlaybackFailureWatcher
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.core.Telemetry
import live.xproject.xplay.core.UpdateNotifier
import live.xproject.xplay.core.WebAuth
import live.xproject.xplay.data.model.RemoteConfig
import live.xproject.xplay.ui.components.NewsTicker
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.home.DeviceGuardWatcher
import live.xproject.xplay.ui.home.UpdateBanner
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.home.refreshSources
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The app maker's services against the stand-in: branding, notices, news, pings, updates, device guard. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MakerServicesTest {
    /**
     * Order 0 makes HostActivity the outer rule, wrapping the compose rule.
     */
    @get:Rule(order = 0) val host = HostActivity()
    // Effects resume on the main thread, as in the app (the default test dispatcher resumes them where they wake).
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * A getter, so each use reads TestEnv.app after setUp has run TestEnv.init().
     */
    private val app get() = TestEnv.app

    /**
     * Emptying the request log first means received() in a test sees only that test's requests.
     */
    @Before fun setUp() { TestEnv.init(); StubServer.request("DELETE", "/_received") }
    /**
     * Dropping overrides after each test keeps answers set with put() from reaching the next test.
     */
    @After fun tearDown() { StubServer.request("DELETE", "/_overrides") }

    /**
     * Sets the stub server's answer for /xplay/<path> to body until tearDown clears the overrides.
     */
    private fun put(path: String, body: String) = StubServer.request("PUT", "/xplay/$path", body)
    /**
     * Returns the recorded JSON bodies for path, one object per request the server got.
     */
    private fun received(path: String) = Json.parseToJsonElement(StubServer.request("GET", "/_received/$path")).jsonArray.map { it.jsonObject }
    /**
     * substring = true lets a longer label, such as a ticker line, match; the wait fails the test
     * after 10 s.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun brandingAndNewsShowAndTheBrandComesBackFromTheCache() {
        // As startupTask applies the config.
        val cfg = runBlocking { refreshSources(ServiceLocator.appPrefs) }!!
        // The server's config must count as branded, as the cache steps below need.
        assertTrue(BrandCache.isBranded(cfg))
        rule.setContent {
            Column {
                XPlayLogo(height = 40.dp, fontSize = 20.sp)
                NewsTicker(rssUrl = BrandState.rssUrl, infoText = BrandState.rssText)
            }
        }
        // Both texts come from the config through BrandState: the name beside the logo and a
        // headline from the feed at BrandState.rssUrl.
        waitForText("XPlay Stub TV")
        waitForText("XPlay stand-in: headline two")
        // XBlue and XBg are theme globals that BrandState.apply replaced with the config's
        // colours.
        assertEquals(Color(0xFFFF7A00), XBlue)
        assertEquals(Color(0xFF101418), XBg)
        assertEquals("${StubServer.BASE}/img/logo.png", BrandState.logoUrl)
        // The next start, before the network answers: the cached brand is applied.
        rule.runOnIdle { BrandState.apply(RemoteConfig()) }
        rule.onNodeWithText("XPlay").assertExists()
        // Restores the name and colour from the brand cached by the first apply.
        rule.runOnIdle { BrandCache.apply(app) }
        rule.onNodeWithText("XPlay Stub TV").assertExists()
        assertEquals(Color(0xFFFF7A00), XBlue)
        // A logo that can't be had still leaves the name beside it.
        rule.runOnIdle { BrandState.apply(cfg.copy(logoUrl = "${StubServer.BASE}/img/missing")) }
        rule.onNodeWithText("XPlay Stub TV").assertIsDisplayed()
    }

    /**
     * Notices are told apart by id: one id shows once, and a new id shows again.
     */
    @Test fun aNewNoticeShowsOnce() {
        val cfg = runBlocking { ServiceLocator.config.load() }
        rule.runOnUiThread { Notices.showIfNew(rule.activity, cfg) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("This notice comes from the stand-in.", shadowOf(dialog).message)
        // reset clears the shadow's latest dialog, so the null check below means no second dialog
        // was made.
        rule.runOnUiThread { dialog.dismiss(); ShadowAlertDialog.reset(); Notices.showIfNew(rule.activity, cfg) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Only id and text change, so the id alone decides whether the notice is new.
        val next = cfg.copy(notice = cfg.notice!!.copy(id = "n2", text = "Second notice"))
        rule.runOnUiThread { Notices.showIfNew(rule.activity, next) }
        assertEquals("Second notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun installPingGoesOnceAndStreamReportsReachTheMaker() = runBlocking {
        Telemetry.pingInstall(app).join()
        // Called a second time, yet the server must hold a single install.
        Telemetry.pingInstall(app).join()
        val id = DeviceGuard.deviceId(app)
        // jsonPrimitive.content gives each field's string form, which is why streamId is compared
        // with "4" below.
        assertEquals(listOf(id), received("install").map { it["deviceId"]!!.jsonPrimitive.content })
        // The report must carry the id set here, as the checks below show.
        StreamReport.setDeviceId(id)
        StreamReport.report(4, "Sports One", "buffering").join()
        val r = received("report").single()
        assertEquals(id, r["deviceId"]!!.jsonPrimitive.content)
        assertEquals("4", r["streamId"]!!.jsonPrimitive.content)
        assertEquals("buffering", r["reason"]!!.jsonPrimitive.content)
    }

    @Test fun anOfferedUpdateAppearsDownloadsAndReachesTheInstaller() {
        rule.setContent { UpdateBanner() }
        waitForText("Version 1.1 is available")
        rule.onNodeWithText("Install").performClick()
        var started: Intent? = null
        // The installer is started after the download finishes, so the test polls for the started
        // activity.
        rule.waitUntil(10_000) { started = shadowOf(rule.activity).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        // The authority is the app's FileProvider, so the installer gets a content URI, not a file
        // path.
        assertEquals("live.xproject.xplay.fileprovider", started!!.data!!.authority)
        // The cached APK must hold the full 64 * 1024 = 65536 bytes, so the download had finished
        // when the installer started.
        assertEquals(64 * 1024L, File(app.cacheDir, "updates/xplay.apk").length())
        // The notifier tells of the same version once.
        runBlocking { UpdateNotifier.checkNow(app); UpdateNotifier.checkNow(app) }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Two checks for the same version leave a single notification.
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test fun deviceGuardShowsANoticeAppliesAGrantedLoginAndSignsOut() {
        TestEnv.signedIn()
        // allowed with a notice: the watcher shows it in a dialog closed by OK.
        put("device/check", """{"allowed": true, "notice": "Maintenance tonight"}""")
        var forced = 0
        var signedOut = 0
        // The counters record each callback so the test can wait for exact counts.
        rule.setContent { DeviceGuardWatcher(onSignedOut = { signedOut++ }, onForcedLogin = { forced++ }) }
        waitForText("Maintenance tonight")
        rule.onNodeWithText("OK").performClick()
        put("device/check", """{"allowed": true, "login": {"u": "demo", "p": "demo"}}""")
        // Moves the compose clock past a minute so the watcher's next check runs and picks up the
        // granted login.
        rule.mainClock.advanceTimeBy(61_000)
        rule.waitUntil(10_000) { forced == 1 }
        assertEquals("Signed in as demo by your provider.", ShadowToast.getTextOfLatestToast())
        put("device/check", """{"allowed": false, "reason": "Too many devices on this line"}""")
        // Two more seconds are enough for the following check to see the refusal.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitUntil(10_000) { signedOut == 1 }
        assertEquals("Too many devices on this line", ShadowToast.getTextOfLatestToast())
        // Sign-out leaves the username as an empty string.
        assertEquals("", ServiceLocator.xtream.currentUsername)
        // The logout request names the user who was signed out.
        assertEquals("demo", received("device/logout").single()["username"]!!.jsonPrimitive.content)
        // The watcher's own checks are witnessed; the lifecycle's start sync is not.
        val checks = received("device/check").map { it["witness"]!!.jsonPrimitive.content }
        // Both values must appear, so both kinds of check reached the server.
        assertTrue("true" in checks && "false" in checks)
        // Signed out, the device claims the login the provider grants it.
        StubServer.request("DELETE", "/_overrides")
        put("device/claim", """{"login": {"u": "demo", "p": "demo"}}""")
        // 32 s lets the signed-out watcher claim the login and apply it, raising forced to 2.
        rule.mainClock.advanceTimeBy(32_000)
        rule.waitUntil(10_000) { forced == 2 }
        assertEquals("demo", ServiceLocator.xtream.currentUsername)
    }

    @Test fun anActivationLinkIsRedeemedAndRefused() {
        // WebAuth.init reads the code from the activity's intent data.
        rule.activity.intent.data = Uri.parse("xplay://activate?code=ABC-123")
        runBlocking { WebAuth.init(rule.activity) }
        assertEquals("This activation code is not valid or has already been used.", ShadowToast.getTextOfLatestToast())
        // The code reaches the server exactly as in the link, and the refusal leaves the user
        // signed out.
        assertEquals("ABC-123", received("activate").single()["code"]!!.jsonPrimitive.content)
        assertEquals("", ServiceLocator.xtream.currentUsername)
    }

    @Test fun theMakersOverlayShowsUntilTapped() {
        put("overlay", """{"text": "Service news"}""")
        runBlocking { Overlay.init(rule.activity) }
        val content = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The overlay is a plain TextView added to the activity's content view, found by its text.
        val view = content.children.filterIsInstance<TextView>().single { it.text == "Service news" }
        view.performClick()
        // Identity check: the tap removed that very view.
        assertTrue(content.children.none { it === view })
    }

    @Test fun aStreamThePlayerGaveUpOnIsReported() {
        Playback.current = PlayItem("News One", "${StubServer.PORTAL}/live/demo/demo/1.ts", isLive = true, streamId = 1)
        // forceVlc marks VLC as already tried, so the player's failure is not passed on and gets
        // reported.
        Playback.forceVlc = true
        PlaybackFailureWatcher.start()
        // The report is sent in the background, so the log is polled.
        rule.waitUntil(10_000) { received("report").isNotEmpty() }
        assertEquals("1", received("report").single()["streamId"]!!.jsonPrimitive.content)
        // Playback is a global object; resetting the flag keeps it from affecting later tests.
        Playback.forceVlc = false
    }
}
