/*
 * Tests the TV guide, reminders and catch-up screens under Robolectric against StubServer, signed
 * in as demo. Programme titles are not hard-coded: channelOne asks the repository for channel 1's
 * short EPG and decodes its Base64 titles, so the assertions follow whatever the server reports
 * for the current time. Reminder tests check several places at once: the reminder store from
 * ServiceLocator, the alarms recorded by Robolectric's AlarmManager shadow, and the toast and
 * notification shadows. Every test starts with no saved reminders.
 */
package live.xproject.xplay.guide

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.StubServer
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ReminderScheduler
import live.xproject.xplay.core.Reminders
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.catchup.CatchupScreen
import live.xproject.xplay.ui.guide.EpgGuideScreen
import live.xproject.xplay.ui.live.decodeBase64
import live.xproject.xplay.ui.player.Playback
import live.xproject.xplay.ui.reminders.RemindersScreen
import live.xproject.xplay.ui.theme.XMuted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class GuideTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private lateinit var app: Application
    /**
     * A getter, so each read wraps the current app's AlarmManager. scheduledAlarms lists the
     * alarms the code under test set, and fireAlarm delivers one of them.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val store get() = ServiceLocator.reminders
    private var opened = 0

    @Before fun setUp() = runBlocking {
        app = TestEnv.signedIn()
        // Removes every saved reminder so checks such as single() and isEmpty() below start from
        // zero.
        store.remindersOnce().forEach { store.remove(it.id) }
    }

    /**
     * Searches the unmerged tree, so text inside a row that merges its children is still found on
     * its own node.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
    /** Channel 1's programmes from the stand-in: the current one, then those ahead. */
    private fun channelOne() = runBlocking { ServiceLocator.xtream.shortEpg(1) }
        .map { Triple(decodeBase64(it.title), it.startTimestamp!!.toLong(), it.stopTimestamp!!.toLong()) }
    /**
     * Reads the colour actually used to lay out the text: the GetTextLayoutResult action fills the
     * list, and the first result's input style holds the colour.
     */
    private fun textColor(node: SemanticsNodeInteraction): Color {
        val out = mutableListOf<TextLayoutResult>()
        node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color
    }
    /**
     * Takes the child at index 1 of the title's parent, which the colour checks treat as that
     * programme's time label.
     */
    private fun timeOf(title: String) = rule.onAllNodes(hasText(title), useUnmergedTree = true).onFirst().onParent().onChildren()[1]

    @Test fun guideShowsCategoriesTimeHeaderAndProgrammesWithTheCurrentOneMarked() {
        rule.setContent { EpgGuideScreen(onOpenPlayer = { opened++ }) }
        val (current, next) = channelOne()
        // Waiting for the next programme's title means the EPG row has loaded before the other
        // checks run.
        waitFor(next.first)
        assertTrue(shown("News") && shown("Sports") && shown("Stand-in News 24") && shown(current.first))
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Rounds now down to a 30-minute slot in Unix seconds. At 10:20 the slot is 10:00, so the
        // header must show 14:00, four hours later, formatted in local time.
        val slot = System.currentTimeMillis() / 1000 / 1800 * 1800
        assertTrue(shown(fmt.format(Date((slot + 4 * 3600) * 1000))))
        // The programme on now must have its time drawn in a colour of its own, while a later
        // programme uses XMuted.
        assertEquals(Color(0xFFE8EEFF), textColor(timeOf(current.first)))
        assertEquals(XMuted, textColor(timeOf(next.first)))
    }

    @Test fun switchingCategoryReloadsAndTappingAChannelPlaysIt() {
        rule.setContent { EpgGuideScreen(onOpenPlayer = { opened++ }) }
        waitFor("Stand-in News 24")
        // Clearing the request log leaves only the requests made after the category switch for the
        // checks below.
        StubServer.clearRequests()
        rule.onNodeWithText("Sports").performClick()
        waitFor("Goal TV")
        assertTrue(!shown("Stand-in News 24"))
        rule.waitUntil(10_000) { "get_short_epg" in StubServer.requests() }
        // The EPG request sent for the new category must carry category 2's id.
        assertTrue(StubServer.requests().contains("category_id=2"))
        rule.onNodeWithText("Goal TV").performClick()
        assertEquals(1, opened)
        // Goal TV is stream 5, so playback must get the live .ts URL built with the demo
        // credentials.
        assertTrue(Playback.current!!.url.endsWith("/tv/live/demo/demo/5.ts"))
    }

    @Test fun aLateCategoryLeavesTheNextOneShown() {
        rule.setContent { EpgGuideScreen(onOpenPlayer = {}) }
        waitFor("Stand-in News 24")
        // Makes the server answer category 2 late, so Sports answers after Kids is already on
        // screen. The 2 s sleep lets that late answer arrive, and the guide must still show Kids.
        // The delay is set back to 0 at the end.
        StubServer.request("PUT", "/_slow/2", "1.5")
        rule.onNodeWithText("Sports").performClick()
        rule.onNodeWithText("Kids").performClick()
        waitFor("Cartoon Town")
        // Sports answers after Kids was shown.
        Thread.sleep(2_000); rule.waitForIdle()
        assertTrue(shown("Cartoon Town") && !shown("Goal TV"))
        StubServer.request("PUT", "/_slow/2", "0")
    }

    @Test fun longPressOnAFutureProgrammeSetsAReminderWhoseAlarmPostsTheNotification() {
        rule.setContent { EpgGuideScreen(onOpenPlayer = {}) }
        val (current, next) = channelOne()
        waitFor(next.first)
        // The programme on now has begun: no reminder.
        rule.onAllNodes(hasText(current.first), useUnmergedTree = true).onFirst().performTouchInput { longClick() }
        rule.waitForIdle()
        // Long-pressing the programme already on must schedule no alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        rule.onAllNodes(hasText(next.first), useUnmergedTree = true).onFirst().performTouchInput { longClick() }
        rule.waitForIdle()
        assertEquals("Reminder set for ${next.first}", ShadowToast.getTextOfLatestToast())
        rule.waitUntil(10_000) { runBlocking { store.remindersOnce() }.isNotEmpty() }
        val saved = runBlocking { store.remindersOnce() }.single()
        // The saved reminder and its alarm must both use the next programme's start in
        // milliseconds, its start in seconds times 1000.
        assertEquals(listOf(1L, next.second * 1000), listOf(saved.streamId.toLong(), saved.atMillis))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(next.second * 1000, alarm.triggerAtTime)
        // Firing the alarm and draining the main looper lets the alarm's handler post the
        // notification. Its title must be the programme and its text must name the channel.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(next.first, posted.extras.getString("android.title"))
        assertEquals("Starting now on Stand-in News 24", posted.extras.getCharSequence("android.text").toString())
    }

    @Test fun remindersScreenListsAndCancelsAReminder() {
        val at = System.currentTimeMillis() + 3_600_000
        val id = Reminders.idFor("World Report", "The Interview", at)
        // The reminder is set up without the UI: Reminders.schedule sets the alarm, and
        // addReminder saves a row under the same id one hour ahead. Cancelling from the screen
        // must remove both.
        assertTrue(Reminders.schedule(app, at, "World Report", "The Interview"))
        runBlocking { store.addReminder(id, 2, "World Report", null, "The Interview", at) }
        rule.setContent { RemindersScreen(onBack = {}) }
        waitFor("The Interview")
        rule.onNodeWithContentDescription("Cancel reminder").performClick()
        waitFor("No reminders. Long-press an upcoming programme in the TV guide to set one.")
        assertTrue(runBlocking { store.remindersOnce() }.isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun rescanAllSetsTheAlarmsAgainAndDropsPastReminders() = runBlocking {
        val ahead = System.currentTimeMillis() + 7_200_000
        val past = System.currentTimeMillis() - 60_000
        store.addReminder(Reminders.idFor("Goal TV", "Kick Off", ahead), 5, "Goal TV", null, "Kick Off", ahead)
        store.addReminder(Reminders.idFor("Goal TV", "Final Whistle", past), 5, "Goal TV", null, "Final Whistle", past)
        // After a restart no alarm is set.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // init is called before rescanAll. The rescan must set an alarm only for the reminder two
        // hours ahead and delete the one whose time passed a minute ago.
        ReminderScheduler.init(app)
        ReminderScheduler.rescanAll()
        assertEquals(listOf(ahead), alarms.scheduledAlarms.map { it.triggerAtTime })
        assertEquals(listOf("Kick Off"), store.remindersOnce().map { it.programme })
    }

    @Test fun catchupListsPastProgrammesNewestFirstAndPlaysOneThroughTimeshift() {
        var watched = 0
        rule.setContent { CatchupScreen(1, "Stand-in News 24", onBack = {}, onWatchProgram = { watched++ }) }
        val (current, _) = channelOne()
        // Past programmes are the fullEpg entries that stop no later than the current programme
        // starts, sorted by start with the latest first.
        val past = runBlocking { ServiceLocator.xtream.fullEpg(1) }
            .filter { it.stopTimestamp!!.toLong() <= current.second }.sortedByDescending { it.startTimestamp!!.toLong() }
        val newest = decodeBase64(past[0].title)
        waitFor(newest)
        // Rows after the back button: the programme that ended last, then the one before it.
        val rows = rule.onAllNodes(hasClickAction())
        rows[1].assertTextContains(newest)
        rows[2].assertTextContains(decodeBase64(past[1].title))
        rows[1].performClick()
        assertEquals(1, watched)
        val url = Playback.current!!.url
        // Locale.US and UTC fix the digits and the hour of the expected timeshift start, whatever
        // the device's settings.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(Date(past[0].startTimestamp!!.toLong() * 1000))
        assertEquals("${StubServer.PORTAL}/timeshift/demo/demo/30/$start/1.ts", url)
        // The timeshift URL must actually serve a 200 response with a body that is not empty.
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        assertEquals(200, c.responseCode)
        assertTrue(c.inputStream.use { it.readBytes() }.isNotEmpty())
    }
}
