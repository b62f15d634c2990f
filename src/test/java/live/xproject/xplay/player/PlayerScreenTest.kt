/*
 * Drives PlayerScreen with a real media3 player: live channels and their guide, tap and drag
 * gestures, remote-key zapping, resume and saved progress, next-episode offers, the error overlay
 * and VLC hand-off, and the control bar. until() advances SystemClock 10 ms on each poll for up to
 * 30 s, and asked, shown and gone all wait through it. The screen reads Playback.current and
 * Playback.channels, set before composing. wav() builds seekable local media, and playerView()
 * finds the player in the view tree.
 */
package live.xproject.xplay.player

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import android.media.AudioManager
import androidx.compose.ui.test.percentOffset
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import androidx.compose.ui.test.hasText
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.live.decodeBase64
import live.xproject.xplay.ui.player.PlayItem
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.player.PlayerKeys
import live.xproject.xplay.ui.player.PlayerScreen
import live.xproject.xplay.ui.player.ZapChannel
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
@Config(application = Application::class, qualifiers = "w1280dp-h720dp")
class PlayerScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private val xtream get() = ServiceLocator.xtream

    @Before fun setUp() {
        TestEnv.signedIn()
        StubServer.clearRequests()
        Playback.forceVlc = false
        // Three channels whose stream ids match their numbers, 1 to 3.
        Playback.channels = listOf(
            ZapChannel(1, "Stand-in News 24", 1), ZapChannel(2, "World Report", 2), ZapChannel(3, "Business Today", 3),
        )
    }

    /**
     * A live item with the portal's URL for the stream id.
     */
    private fun live(id: Int, name: String) = PlayItem(name, xtream.liveUrl(id), isLive = true, streamId = id)

    /** Waits while the player's clock runs: Robolectric's SystemClock moves only when told to. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(30_000) { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); cond() }
    /**
     * True once the stub server has seen a request for exactly this path.
     */
    private fun asked(path: String) = until { StubServer.requests().contains(path) }
    private fun shown(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Taps the video at the middle of the width, 70% down.
     */
    private fun tapVideo() = rule.onRoot().performTouchInput { click(percentOffset(0.5f, 0.7f)) }

    private fun playerView(): PlayerView {
        // Depth-first search of the view tree, returning the first PlayerView found.
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Starts at the window's decor view; the !! fails the test if there is no PlayerView.
        return find(rule.activity.window.decorView)!!
    }

    /**
     * Read on the UI thread once idle, the thread the player is used from.
     */
    private fun player(): Player = rule.runOnIdle { playerView().player!! }

    @Test fun liveChannelPlaysWithItsNowAndNextProgramme() {
        val guide = runBlocking { xtream.shortEpg(1) }
        // Guide timestamps are in seconds, so now is too.
        val now = System.currentTimeMillis() / 1000
        // The entry with start <= now < stop is the one on air.
        val cur = guide.first { it.startTimestamp!!.toLong() <= now && now < it.stopTimestamp!!.toLong() }
        // The next programme starts where the current one stops.
        val next = guide.first { it.startTimestamp == cur.stopTimestamp }
        Playback.current = live(1, "Stand-in News 24")
        rule.setContent { PlayerScreen(onBack = {}) }
        asked("/tv/live/demo/demo/1.ts")
        // Guide titles are Base64, so the expected text is decoded first.
        shown("Now: " + decodeBase64(cur.title))
        rule.onNodeWithText("Coming up").assertExists()
        shown(decodeBase64(next.title))
        rule.onNodeWithText("Stand-in News 24").assertExists()
    }

    @Test fun aTapHidesAndShowsTheControls() {
        Playback.current = live(1, "Stand-in News 24")
        rule.setContent { PlayerScreen(onBack = {}) }
        shown("Stand-in News 24")
        tapVideo()
        gone("Stand-in News 24")
        // Hidden controls set PlayerKeys.watching, which gives the remote's keys to the player.
        assertTrue(PlayerKeys.watching)
        tapVideo()
        shown("Stand-in News 24")
        assertTrue(!PlayerKeys.watching)
    }

    @Test fun aSlowDragOnTheRightHalfRaisesTheVolume() {
        val am = TestEnv.app.getSystemService(AudioManager::class.java)!!
        // Starts the volume at 3 so the rise can be measured.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        Playback.current = live(1, "Stand-in News 24")
        rule.setContent { PlayerScreen(onBack = {}) }
        shown("Stand-in News 24")
        // A quarter of the height in small steps, each worth less than one volume step.
        rule.onRoot().performTouchInput { swipe(percentOffset(0.75f, 0.8f), percentOffset(0.75f, 0.55f), 1_000) }
        rule.waitForIdle()
        // The drag must add at least five steps, 3 to 8, so the small moves have to add up rather
        // than each round to nothing.
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) >= 3 + 5)
    }

    @Test fun remoteKeysZapThroughTheChannelList() {
        Playback.current = live(1, "Stand-in News 24")
        var open by mutableStateOf(true)
        rule.setContent { if (open) PlayerScreen(onBack = {}) }
        shown("Stand-in News 24")
        // With the controls hidden the D-pad is the player's: live up/down are channel keys.
        tapVideo()
        rule.waitUntil { PlayerKeys.watching }
        assertTrue(PlayerKeys.isLive)
        // +1 from channel 1 tunes the next in the list, channel 2.
        rule.runOnIdle { PlayerKeys.onChannel!!(1) }
        shown("2  World Report")
        asked("/tv/live/demo/demo/2.ts")
        // lastChannel keeps the channel left, stream 1.
        assertEquals(1, Playback.lastChannel!!.streamId)
        // Two steps back from channel 2 go to 1 and then wrap round to 3, the last.
        rule.runOnIdle { PlayerKeys.onChannel!!(-1); PlayerKeys.onChannel!!(-1) }
        shown("3  Business Today")
        // A digit first shows "Channel 2", then tunes that channel.
        rule.runOnIdle { PlayerKeys.onDigit!!(2) }
        shown("Channel 2")
        shown("2  World Report")
        assertEquals(2, Playback.current!!.streamId)
        // Taking the screen out of composition must clear its key handlers and lastChannel.
        rule.runOnIdle { open = false }
        rule.waitForIdle()
        assertNull(PlayerKeys.onChannel)
        assertNull(Playback.lastChannel)
    }

    /** A silent seekable WAV as a data: URI (the stand-in's streams are not seekable). */
    private fun wav(seconds: Int): String {
        // 8000 samples a second of 8-bit mono is one byte per sample, so wav(6) has n = 48000
        // bytes of audio.
        val n = 8000 * seconds
        // A 44-byte header comes before the samples.
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF/WAVE header: chunk size 36 + n, a 16-byte fmt chunk with PCM format 1, one channel,
        // 8000 Hz, 8000 bytes a second, block align 1, 8 bits, then a data chunk of n bytes.
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        // 0x80 is the middle level of unsigned 8-bit PCM, so every sample is silent.
        repeat(n) { b.put(0x80.toByte()) }
        // For wav(6) the encoded file is 48044 bytes.
        return "data:audio/wav;base64," + Base64.getEncoder().encodeToString(b.array())
    }

    @Test fun aMovieResumesAndItsProgressIsSavedOnExit() {
        // 6 s of audio, to start at 4 000 ms.
        Playback.current = PlayItem("Steel Horizon", wav(6), isLive = false, contentType = "vod", contentId = 101, startPositionMs = 4_000)
        var open by mutableStateOf(true)
        rule.setContent { if (open) PlayerScreen(onBack = { open = false }) }
        val p = player()
        // Waits until the player has loaded the file and knows its 6 000 ms length.
        rule.waitUntil(10_000) { p.playbackState != Player.STATE_IDLE && p.duration == 6_000L }
        // Playback must start at or past the saved position.
        assertTrue(p.currentPosition >= 4_000L)
        rule.onNodeWithContentDescription("Back").performClick()
        // Leaving through Back must save progress of at least 4 000 ms with the 6 000 ms length.
        rule.waitUntil(10_000) {
            runBlocking { ServiceLocator.library.continueWatching.first() }
                .any { it.contentId == 101 && it.positionMs >= 4_000L && it.durationMs == 6_000L }
        }
    }

    @Test fun theNextEpisodeIsOfferedAtTheEndAndStarts() {
        // wav(0) has no samples, so the first episode ends at once and the offer shows.
        val first = PlayItem("Departure", wav(0), isLive = false, contentType = "series", contentId = 5001, episodeId = "5001_1_1")
        Playback.episodes = listOf(first, PlayItem("Dust", xtream.seriesUrl("5001_1_2", "mkv"), isLive = false,
            contentType = "series", contentId = 5001, episodeId = "5001_1_2"))
        Playback.current = first
        rule.setContent { PlayerScreen(onBack = {}) }
        shown("Up next")
        rule.onNodeWithText("Dust").assertExists()
        rule.onNodeWithText("Play now").performClick()
        asked("/tv/series/demo/demo/5001_1_2.mkv")
        gone("Up next")
        assertEquals("Dust", Playback.current!!.title)
        // Finishing the first episode marks it watched under the contentId:episodeId key
        // "5001:5001_1_1".
        rule.waitUntil { runBlocking { ServiceLocator.library.watched.first() }.contains("5001:5001_1_1") }
    }

    /** Not a stream: each try fails at once (a missing one is retried by the loader for long). */
    private val broken = PlayItem("Missing Channel", "data:video/mp2t;base64,bm90IGEgc3RyZWFt", isLive = true, streamId = 99)

    @Test fun aFailureShowsRetryAndReportAndTheReportReachesTheMaker() {
        // Empties the request log so the check below sees only this test's report.
        StubServer.request("DELETE", "/_received")
        // VLC was tried already, so the app player's own errors end in the overlay.
        Playback.forceVlc = true
        Playback.current = broken
        rule.setContent { PlayerScreen(onBack = {}) }
        shown("Tell my provider")
        rule.onNodeWithText("Try again").assertExists()
        rule.onNodeWithText("Tell my provider").performClick()
        // No picture is one of the reasons the report offers; it arrives as no_video.
        rule.onNodeWithText("No picture").performClick()
        rule.waitUntil(10_000) { StubServer.request("GET", "/_received/report").contains("no_video") }
        // The report also names the channel.
        assertTrue(StubServer.request("GET", "/_received/report").contains("Missing Channel"))
        assertEquals("Sent to your provider, thanks", ShadowToast.getTextOfLatestToast())
        // Retrying the same item clears the overlay; it fails again and the overlay returns.
        rule.onNodeWithText("Try again").performClick()
        gone("Try again")
        shown("Try again")
    }

    /**
     * Without forceVlc, repeated errors from the app player call onRetryVlc instead of showing the
     * overlay.
     */
    @Test fun repeatedErrorsHandTheStreamToVlc() {
        Playback.current = broken
        var vlc = false
        rule.setContent { PlayerScreen(onBack = {}, onRetryVlc = { vlc = true }) }
        // vlc is set on the UI thread, so it is read there, and until keeps the clock moving
        // through the retries.
        until { rule.runOnIdle { vlc } }
        rule.onNodeWithText("Try again").assertDoesNotExist()
    }

    @Test fun theControlsChangeThePlayer() {
        Playback.current = PlayItem("Steel Horizon", xtream.vodUrl(101, "mp4"), isLive = false, contentType = "vod", contentId = 101)
        rule.setContent { PlayerScreen(onBack = {}) }
        asked("/tv/movie/demo/demo/101.mp4")
        val p = player() as ExoPlayer
        // One tap on the speed chip moves 1x to 1.25x and sets the player's speed.
        rule.onNodeWithText("1x").performClick()
        rule.onNodeWithText("1.25x").assertExists()
        assertEquals(1.25f, p.playbackParameters.speed)
        // One tap switches the resize mode to zoom.
        rule.onNodeWithContentDescription("Aspect ratio").performClick()
        rule.runOnIdle { assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView().resizeMode) }
        rule.onNodeWithContentDescription("Audio only").performClick()
        // Audio only disables the video track type in the track selection.
        rule.runOnIdle { assertTrue(C.TRACK_TYPE_VIDEO in p.trackSelectionParameters.disabledTrackTypes) }
        rule.onNodeWithContentDescription("Tracks").performClick()
        rule.onNodeWithText("Subtitles").assertExists()
        // Choosing Off closes the tracks sheet and disables text tracks.
        rule.onNodeWithText("Off").performClick()
        rule.onNodeWithText("Subtitles").assertDoesNotExist()
        assertTrue(C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes)
        rule.onNodeWithContentDescription("Sleep timer").performClick()
        rule.onNodeWithText("15m").assertExists()
        // Playback is set going so the timer's pause can be seen.
        rule.runOnIdle { p.playWhenReady = true }
        // 15 minutes and 1 second on the compose clock let the 15m timer fire and pause the
        // player.
        rule.mainClock.advanceTimeBy(15 * 60_000L + 1_000L)
        rule.runOnIdle { assertTrue(!p.playWhenReady) }
    }
}
