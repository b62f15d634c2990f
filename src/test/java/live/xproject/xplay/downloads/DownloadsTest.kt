/*
 * Drives the download flow through Compose under Robolectric on a 400 by 1200 dp screen. One test
 * downloads a movie from its detail screen into filesDir/offline, plays it from the downloads list
 * and deletes it. The other watches a partly sent download and a refused one side by side.
 * Playback.current is reset before each test because the tests read it to see what the downloads
 * screen handed the player. waitFor polls the semantics tree for up to 8 s, since downloads finish
 * in the background.
 */
package live.xproject.xplay.downloads

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.Downloads
import live.xproject.xplay.ui.downloads.DownloadsScreen
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.vod.VodDetailScreen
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
@Config(application = Application::class, qualifiers = "w400dp-h1200dp")
class DownloadsTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Before fun setUp() { TestEnv.signedIn(); Playback.current = null }

    private fun waitFor(text: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aMovieDownloadedFromItsDetailPlaysOfflineFromTheDownloadsAndIsDeleted() {
        // Held in Compose state, so setting it to false swaps the detail screen for the downloads
        // screen inside the same setContent.
        var onDetail by mutableStateOf(true)
        var played = 0
        rule.setContent {
            if (onDetail) VodDetailScreen(vodId = 104, onBack = {}, onPlay = {})
            else DownloadsScreen(onBack = {}, onOpenPlayer = { played++ })
        }
        waitFor("Download")
        rule.onNodeWithText("Download").performClick()
        // The button label changing to this text marks the download as finished. The file must
        // then be larger than 500,000 bytes.
        waitFor("Downloaded - remove")
        val file = File(TestEnv.app.filesDir, "offline/vod_104.mkv")
        assertTrue(file.length() > 500_000)

        onDetail = false
        waitFor("Downloaded")
        rule.onNodeWithText("Office Party").performClick()
        // Tapping the row must hand Playback a file URI of the local copy, marked offline and not
        // live, with type vod and id 104, and call onOpenPlayer exactly once.
        assertEquals(Uri.fromFile(file).toString(), Playback.current?.url)
        assertEquals(listOf(true, false, "vod", 104), Playback.current!!.let { listOf(it.offline, it.isLive, it.contentType, it.contentId) })
        assertEquals(1, played)

        // Deleting must leave the list empty and remove the file from disk.
        rule.onNodeWithContentDescription("Delete").performClick()
        waitFor("No downloads yet")
        assertFalse(file.exists())
    }

    @Test fun aRunningDownloadShowsItsPercentAndOneThePortalRefusesShowsFailed() {
        // A server that sends a quarter of the file, then the rest once released.
        val release = CountDownLatch(1)
        // Port 0 makes the system pick a free loopback port. The thread below serves a single
        // connection.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            server.accept().use { s ->
                val input = s.getInputStream().bufferedReader()
                // Reads request lines until the blank line that ends the headers, or until the
                // stream ends.
                while (!input.readLine().isNullOrEmpty()) Unit
                val out = s.getOutputStream()
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 4000\r\nContent-Type: video/mp4\r\n\r\n".toByteArray())
                // Only 1000 of the promised 4000 bytes go out first, so the download holds at
                // 1000/4000 = 25% until the latch is released or 20 s pass.
                out.write(ByteArray(1000)); out.flush()
                release.await(20, TimeUnit.SECONDS)
                out.write(ByteArray(3000)); out.flush()
            }
        }
        val ctx = TestEnv.app
        Downloads.add(ctx, "http://127.0.0.1:${server.localPort}/slow.mp4", Downloads.Meta("Slow Movie", null, "mp4", "vod", 900))
        // The portal is expected to refuse stream 999, so this entry must end as failed while the
        // first one is still running.
        Downloads.add(ctx, StubServer.PORTAL + "/movie/demo/demo/999.mp4", Downloads.Meta("Missing Movie", null, "mp4", "vod", 999))
        rule.setContent { DownloadsScreen(onBack = {}, onOpenPlayer = {}) }
        waitFor("Downloading 25%")
        waitFor("Failed")
        assertTrue(Downloads.statusFor(ctx, Downloads.keyOf("vod", 999, null))!!.failed)
        // Releasing the latch sends the remaining 3000 bytes. The finished file must then hold
        // exactly the 4000 bytes named in Content-Length.
        release.countDown()
        rule.waitUntil(8000) { Downloads.statusFor(ctx, Downloads.keyOf("vod", 900, null))!!.done }
        waitFor("Downloaded")
        assertEquals(4000L, File(ctx.filesDir, "offline/vod_900.mp4").length())
        server.close()
    }
}
