/*
 * Compose tests of ProfilesScreen against ServiceLocator.profiles. setUp deletes every profile and
 * clears the master PIN. show stores the given profiles, renders the screen and waits for "Add
 * profile". The screen runs under the test's own ActivityResultRegistry, which answers every
 * launched request at once with `answer(input)`, so the test decides what the camera and the
 * gallery return. Several nodes are picked by their index among the clickable nodes, or among
 * those inside a dialog, so these indices follow the screen's layout order. If that order changes,
 * the indices below must change with it.
 */
package live.xproject.xplay.ui.profiles

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.xproject.xplay.HostActivity
import live.xproject.xplay.TestEnv
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.ui.login.awaitUi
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
@Config(application = Application::class, qualifiers = "w600dp-h1000dp")
class ProfilesScreenTest {
    @get:Rule(order = 0) val host = HostActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * A getter, so the store is looked up through ServiceLocator on every use.
     */
    private val store get() = ServiceLocator.profiles
    private var entered = false
    /** Answers the screen's camera and gallery requests, as the picked app would. */
    private var answer: (Any?) -> Any? = { null }
    /**
     * Never starts an activity: onLaunch dispatches the answer for that request code straight
     * away. The cast is unchecked, so `answer` must return the contract's output type: a Uri for
     * the gallery and true for the camera in the test below.
     */
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            @Suppress("UNCHECKED_CAST") dispatchResult(requestCode, answer(input) as O)
        }
    }

    @Before fun setUp() {
        TestEnv.init()
        // Stores an empty master PIN with its flag off, so only the tests that set a master PIN
        // get one.
        runBlocking { store.profiles.first().forEach { store.delete(it.id) }; store.setMasterPin("", false) }
    }

    private fun show(vararg profiles: Profile) {
        runBlocking { profiles.forEach { store.upsert(it) } }
        // Provided through LocalActivityResultRegistryOwner, so launchers that the screen
        // registers in composition use this registry instead of the activity's.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { ProfilesScreen(onEnter = { entered = true }) }
        }
        rule.awaitUi { rule.onAllNodes(hasText("Add profile")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun stored(id: String? = null, name: String? = null) =
        runBlocking { store.profiles.first() }.firstOrNull { it.id == id || it.name == name }
    private fun active() = runBlocking { store.activeId.first() }
    private fun exists(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clickable nodes inside an open dialog, in semantics order; the tests index into this list.
     */
    private fun inDialog(): SemanticsNodeInteractionCollection = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))

    private fun enterPin(pin: String) {
        // Clearing first makes a second attempt replace the wrong PIN instead of appending to it.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).apply { performTextClearance(); performTextInput(pin) }
        rule.onNodeWithText("OK").performClick()
        rule.waitForIdle()
    }

    private fun profile(id: String, name: String, pin: String = "", kids: Boolean = false) =
        Profile(id, name, 0xFF2B6FF0, isKids = kids, pin = pin)

    /**
     * The default profile is the one with id "main"; its tile shows the initial "M".
     */
    @Test fun profileWithoutPinOpensAtOnce() {
        // The default profile is made before the screen shows: under Robolectric the lazy grid, once
        // laid out empty, is not always laid out again when the first profile arrives later.
        runBlocking { store.ensureDefault() }
        show()
        rule.onNodeWithText("M").performClick()
        rule.awaitUi { entered }
        assertEquals("main", active())
    }

    @Test fun pinnedProfileOpensOnlyWithItsPin() {
        show(profile("p1", "Anna", pin = "1234"))
        rule.onNodeWithText("A").performClick()
        // A wrong PIN keeps the dialog open with an error and does not enter the profile.
        enterPin("1111")
        rule.onNodeWithText("Wrong PIN").assertExists()
        assertFalse(entered)
        enterPin("1234")
        rule.awaitUi { entered }
        assertEquals("p1", active())
    }

    /**
     * With a master PIN set, the kids profile opens without asking. Bob has no PIN of his own, so
     * he is asked for the master PIN.
     */
    @Test fun kidsProfileSkipsTheMasterPin() {
        runBlocking { store.setMasterPin("9999", true) }
        show(profile("kid", "Kim", kids = true), profile("bob", "Bob"))
        rule.onNodeWithText("K").performClick()
        rule.awaitUi { entered }
        assertEquals("kid", active())
        // Reset, so the next wait really waits for Bob's entry.
        entered = false
        rule.onNodeWithText("B").performClick()
        rule.onNodeWithText("Enter PIN").assertExists()
        enterPin("9999")
        rule.awaitUi { entered }
        assertEquals("bob", active())
    }

    @Test fun addProfileWithColourPinAndFigure() {
        show(profile("p1", "Anna"))
        // The last clickable node is the add tile.
        rule.onAllNodes(hasClickAction()).onLast().performClick()
        // The name has spaces around it, yet the profile is then found as "Zoe", so the stored
        // name is trimmed.
        rule.onNodeWithText("Name").performTextInput("  Zoe ")
        rule.onNodeWithText("PIN").performTextInput("4321")
        inDialog()[3].performClick() // the first figure
        inDialog()[12].performClick() // the third colour
        rule.onNodeWithText("OK").performClick()
        rule.awaitUi { stored(name = "Zoe") != null }
        val zoe = stored(name = "Zoe")!!
        // The third colour maps to avatarColors[2], and the first figure to "fig:circle".
        assertEquals(store.avatarColors[2], zoe.color)
        assertEquals("4321", zoe.pin)
        assertEquals("fig:circle", zoe.avatar)
        // The kids switch was not touched, so the flag keeps its default.
        assertFalse(zoe.isKids)
    }

    @Test fun editThenDeleteProfile() {
        show(profile("p2", "Tom", pin = "1111"))
        rule.onAllNodes(hasClickAction())[1].performClick() // Tom's edit button
        // Editing a profile that has a PIN asks for that PIN first.
        enterPin("1111")
        rule.onNodeWithText("Edit profile").assertExists()
        rule.onNodeWithText("Name").apply { performTextClearance(); performTextInput("Tim") }
        // The only toggleable node in the edit dialog; this turns kids on.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.awaitUi { stored("p2")?.name == "Tim" }
        assertTrue(stored("p2")!!.isKids)
        // The PIN field was not changed, yet the saved PIN is expected to be empty after the
        // profile becomes a kids profile.
        assertEquals("", stored("p2")!!.pin)
        // No PIN is asked this time, because the profile no longer has one.
        rule.onAllNodes(hasClickAction())[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.awaitUi { stored("p2") == null }
    }

    @Test fun galleryAndCameraPicturesBecomeTheAvatar() {
        // The file's content marks where a saved picture came from.
        val picked = File(TestEnv.app.cacheDir, "picked.jpg").apply { writeText("gallery") }
        // The gallery answer is the Uri of that file.
        answer = { Uri.fromFile(picked) }
        show(profile("p3", "Pia"))
        rule.onAllNodes(hasClickAction())[1].performClick()
        inDialog()[1].performClick() // gallery
        // the preview's initial gives way to the picture; the initial stays on the no-avatar choice
        rule.awaitUi { rule.onAllNodes(hasText("P") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("OK").performClick()
        rule.awaitUi { stored("p3")!!.avatar.isNotBlank() }
        // The avatar is stored as a file path whose content matches the picked file, so the
        // picture was copied in.
        assertEquals("gallery", File(stored("p3")!!.avatar).readText())

        // The camera gets a Uri to write into; the answer writes "camera" there and returns true
        // for success.
        answer = { uri -> TestEnv.app.contentResolver.openOutputStream(uri as Uri)!!.use { it.write("camera".toByteArray()) }; true }
        rule.onAllNodes(hasClickAction())[1].performClick()
        inDialog()[0].performClick() // camera
        // Lets the camera result reach the dialog before OK saves it.
        rule.waitForIdle()
        rule.onNodeWithText("OK").performClick()
        rule.awaitUi { File(stored("p3")!!.avatar).readText() == "camera" }
    }
}
