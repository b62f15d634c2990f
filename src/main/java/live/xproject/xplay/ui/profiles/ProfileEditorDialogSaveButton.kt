/*
 * Renders the editor's save button. A click reads the current name, color, kids flag, PIN and
 * avatar states and passes a copy of the profile being edited, carrying those values, to the save
 * callback. The states are read when the click happens, not when the handler is remembered, so the
 * handler still sees the latest edits. A blank name makes the click do nothing.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.text.isBlank
import kotlin.text.trim
import live.xproject.xplay.data.prefs.Profile

internal class ProfileEditorDialogSaveButton(
    private val onSave: (Profile) -> Unit,
    private val initial: Profile,
    private val nameState: MutableState<String>,
    private val colorState: MutableState<Long>,
    private val kidsState: MutableState<Boolean>,
    private val pinState: MutableState<String>,
    private val avatarState: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        TextButton(
            // the click handler is only rebuilt when the callback or the edited profile changes
            onClick = remember(onSave, initial) {
                {
                    saveProfileFromEditor(
                        onSave,
                        initial,
                        nameState,
                        colorState,
                        kidsState,
                        pinState,
                        avatarState
                    )
                }
            },
            content = ProfilesScreenContent.saveButtonContent
        )
    }

    /**
     * Builds the result with copy, so the id and any field not set here keep the values of the
     * profile being edited.
     */
    private fun saveProfileFromEditor(
        save: (Profile) -> Unit,
        profile: Profile,
        nameState: MutableState<String>,
        colorState: MutableState<Long>,
        kidsState: MutableState<Boolean>,
        pinState: MutableState<String>,
        avatarState: MutableState<String>
    ) {
        // Only empty or whitespace names count as blank: "   " skips saving, while "  a " is saved
        // as "a".
        if (!profileEditorDialogName(nameState).isBlank()) {
            save(
                profile.copy(
                    name = profileEditorDialogName(nameState).trim(),
                    color = profileEditorDialogColor(colorState),
                    isKids = profileEditorDialogKids(kidsState),
                    // kids profiles never keep a PIN
                    pin = if (profileEditorDialogKids(kidsState)) "" else profileEditorDialogPin(pinState),
                    avatar = profileEditorDialogAvatar(avatarState)
                )
            )
        }
    }
}
