/*
 * A Compose test of VpnScreen. It uses Robolectric shadows to set the transports of the active
 * network's capabilities and drives the activity lifecycle to show that the screen reads the VPN
 * state again on resume. It first shows no VPN with Wi-Fi only, then a VPN once the VPN transport
 * is added and the activity resumes again. It also checks that its button starts the system VPN
 * settings.
 */
package live.xproject.xplay.settings

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import live.xproject.xplay.HostActivity
import live.xproject.xplay.TestEnv
import live.xproject.xplay.ui.vpn.VpnScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    /**
     * The Android rule exposes the activity scenario, which the lifecycle steps below need.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun showsWhetherAVpnCarriesTheTrafficAndOpensTheSystemVpnSettings() {
        val cm = TestEnv.app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities with a fresh set holding only the given
        // transports.
        fun transports(vararg t: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { c -> t.forEach { shadowOf(c).addTransportType(it) } })
        transports(NetworkCapabilities.TRANSPORT_WIFI)
        rule.setContent { VpnScreen(onBack = {}) }
        rule.onNodeWithText("No VPN is on").assertExists()

        // Back from the system's settings with a VPN on: the screen reads the state again.
        transports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN)
        // Going from RESUMED down to STARTED pauses the activity, so returning to RESUMED fires a
        // real resume.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("A VPN is on").assertExists()

        rule.onNodeWithText("Open VPN settings").performClick()
        // The button must start an activity with the system VPN settings action.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(TestEnv.app).nextStartedActivity.action)
    }
}
