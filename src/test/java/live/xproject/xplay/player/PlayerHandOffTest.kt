/*
 * Tests how the player hands streams off: recording a live channel through RecordingService, the
 * cast button and dialog when Cast can't start, the manifest's Cast options provider, and passing
 * a stream to an outside app through a chooser. Robolectric does not run started services, so the
 * recording test builds RecordingService from the intent the screen started and gives it each
 * start command by hand. The player reads its item from the global Playback.current, set before
 * composing; news is channel 1 with the portal's live URL.
 */
package live.xproject.xplay.player

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.OptionsProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.RecordingController
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.RecordingStore
import live.xproject.xplay.launchExternalPlayer
import live.xproject.xplay.service.RecordingService
import live.xproject.xplay.ui.player.CastDialog
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.PlayerScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class PlayerHandOffTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set in setUp from the signed-in environment.
     */
    private lateinit var app: Application
    /**
     * A getter, so the URL is built after setUp has signed in.
     */
    private val news get() = PlayItem("Stand-in News 24", ServiceLocator.xtream.liveUrl(1), isLive = true, streamId = 1)

    @Before fun setUp() { app = TestEnv.signedIn(); StubServer.clearRequests() }

    @Test fun recordingALiveChannelWritesAFileAndListsIt() {
        Playback.current = news
        rule.setContent { PlayerScreen(onBack = {}) }
        rule.onNodeWithContentDescription("Record").performClick()
        // The Record tap only started the service; here it is built from that intent, created and
        // given start id 1.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // Recording has begun once the controller reports stream 1 active.
        rule.waitUntil(10_000) { RecordingController.activeStreamId.value == 1 }
        // The foreground notification titles the recording with the channel name.
        val title = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        assertEquals("Recording Stand-in News 24", title)
        val store = RecordingStore(app)
        // Waits until the store lists one recording whose file already holds data.
        rule.waitUntil(10_000) { runBlocking { store.current() }.singleOrNull()?.let { File(it.path).length() > 0 } == true }
        rule.onNodeWithContentDescription("Record").performClick()
        // The second Record tap sent another intent, delivered here with start id 2.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        // The active stream going back to null marks the recording stopped.
        rule.waitUntil(10_000) { RecordingController.activeStreamId.value == null }
        val rec = runBlocking { store.current() }.single()
        // Once stopped the record is final, its size matches the file on disk and the file sits in
        // the store's recordings folder.
        assertEquals(false, rec.inProgress)
        assertEquals(File(rec.path).length(), rec.sizeBytes)
        assertEquals(store.recordingsDir(), File(rec.path).parentFile)
        assertEquals("Stand-in News 24" to 1, rec.title to rec.streamId)
    }

    @Test fun castingStaysOffAndTheCastDialogListsNoDevice() {
        Playback.current = news
        // Compose state, so setting it later adds the dialog to the same composition.
        var dialog by mutableStateOf(false)
        rule.setContent { PlayerScreen(onBack = {}); if (dialog) CastDialog(onDismiss = {}) }
        rule.onNodeWithText("Stand-in News 24").assertExists()
        // CastContext is not to be had here: the player's own catch keeps casting off.
        rule.onNodeWithContentDescription("Cast").assertDoesNotExist()
        rule.runOnIdle { dialog = true }
        rule.onNodeWithText("Cast to").assertExists()
        // No cast device: the one row is the device's own route, kept so playback can come back.
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).assertCountEquals(1)
        rule.onNodeWithText("Connected to Phone").assertExists()
    }

    @Test fun theManifestNamesCastOptionsForTheDefaultReceiver() {
        // As the Cast framework starts: the provider named in the manifest gives the options.
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // The Play services version entry must be present and positive.
        assertTrue(meta.getInt("com.google.android.gms.version") > 0)
        // Built by reflection through its no-argument constructor.
        val provider = Class.forName(meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!)
            .getDeclaredConstructor().newInstance() as OptionsProvider
        // The options must target the default media receiver.
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, provider.getCastOptions(app).receiverApplicationId)
    }

    @Test fun theExternalPlayerGetsTheStreamAndThePlayerRouteCloses() {
        Playback.current = news
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { Text("Home") }
                // Entering the player route runs launchExternalPlayer once, which starts the
                // chooser and leaves the route.
                composable("player") { val ctx = LocalContext.current; LaunchedEffect(Unit) { launchExternalPlayer(nav, ctx) } }
            }
        }
        rule.runOnIdle { nav.navigate("player") }
        // The player route closes itself, leaving home on top.
        rule.waitUntil(5_000) { nav.currentDestination?.route == "home" }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the view intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "video/*", view.action to view.type)
        // The outside app gets the same live URL the in-app player uses.
        assertEquals(ServiceLocator.xtream.liveUrl(1), view.dataString)
    }
}
