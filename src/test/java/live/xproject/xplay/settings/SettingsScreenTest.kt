/*
 * Compose tests of SettingsScreen, checking each control through the preference or store it
 * writes, with waits that poll suspending reads. setUp fixes a known baseline first: ExoPlayer
 * engine, no external player, adult off, a 12-hour refresh and the master PIN disabled. Tests then
 * cover the player options, the master PIN, the accent colour and clearing the cache. They also
 * cover the update card reaching the package installer and logging out. Side effects are read
 * through Robolectric shadows.
 */
package live.xproject.xplay.settings

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SessionStore
import live.xproject.xplay.ui.settings.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * Getters read ServiceLocator at each use, after setUp has initialised it.
     */
    private val prefs get() = ServiceLocator.appPrefs
    private val profiles get() = ServiceLocator.profiles
    /**
     * Counts onLoggedOut calls; the log-out test expects exactly one.
     */
    private var loggedOut = 0

    @Before fun setUp() {
        TestEnv.init()
        runBlocking {
            prefs.setPlayerEngine("exo"); prefs.setExternalPlayer(false); prefs.setAdultAllowed(false)
            prefs.setRefreshHours(12); profiles.setMasterPin("", false)
        }
        // Only onLoggedOut is checked; the five other callbacks do nothing.
        rule.setContent { SettingsScreen({}, {}, {}, {}, {}, onLoggedOut = { loggedOut++ }) }
    }

    /**
     * Scrolls first, because the list is longer than the screen and a row below the fold can't be
     * clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun until(check: suspend () -> Boolean) = rule.waitUntil(20000) { runBlocking { check() } }
    private fun shown(text: String) = rule.waitUntil(20000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun playbackControlsSwitchToVlcTheExternalPlayerAndTheRefreshInterval() {
        shown("ExoPlayer")
        // From the "exo" baseline, tapping the row switches the engine to "vlc".
        click("Player engine"); until { prefs.playerEngine.value == "vlc" }; shown("VLC")
        click("External player"); until { prefs.externalPlayer.value == true }; shown("On")
        click("24 h"); until { prefs.refreshHoursOnce() == 24 }
    }

    @Test fun adultContentIsAllowedHere() {
        click("Allow"); until { prefs.adultAllowedOnce() }; shown("Allowed")
    }

    @Test fun aMasterPinSetHereGuardsTheProfilesUntilCleared() {
        // Assumes the PIN field is the only text field on the screen.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("4321")
        click("Set PIN")
        until { profiles.masterPinEnabled.first() }
        // The stored PIN is exactly the typed digits.
        assertEquals("4321", runBlocking { profiles.masterPin.first() })
        click("Clear PIN")
        until { !profiles.masterPinEnabled.first() }
    }

    @Test fun theChosenAccentIsStored() {
        // Swatches are found by their hex code, and the same string must be stored as the accent.
        rule.onNodeWithContentDescription("#E0464E").performScrollTo().performClick()
        until { prefs.themeAccentOnce() == "#E0464E" }
    }

    @Test fun clearingCachesEmptiesTheCacheFolder() {
        // Places a file under cacheDir/image_cache that clearing must delete.
        val file = File(TestEnv.app.cacheDir, "image_cache/poster.png").apply { parentFile!!.mkdirs(); writeText("x") }
        click("Clear cache")
        // The clearing ends on the main looper, which waitUntil does not run by itself.
        rule.waitUntil(20000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Cache cleared" }
        assertEquals(false, file.exists())
    }

    @Test fun theUpdateCardChecksThenDownloadsAndReachesTheInstaller() {
        // StubServer offers version 1.1, which shows the Install button.
        click("Check for updates"); shown("Version 1.1 is available")
        click("Install")
        var started: Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so it is kept in
        // started when found.
        rule.waitUntil(20000) { started = shadowOf(TestEnv.app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        // A VIEW intent with the APK MIME type is what opens the package installer.
        assertEquals("application/vnd.android.package-archive", started!!.type)
    }

    @Test fun logOutForgetsTheSessionAndLeaves() {
        // setUp only initialises, so the test signs in itself to have a session to forget.
        TestEnv.signedIn()
        assertNotNull(runBlocking { SessionStore(TestEnv.app).current() })
        click("Log out")
        rule.waitUntil(20000) { loggedOut == 1 }
        assertEquals(null, runBlocking { SessionStore(TestEnv.app).current() })
    }
}
