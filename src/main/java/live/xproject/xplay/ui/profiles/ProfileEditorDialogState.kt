package live.xproject.xplay.ui.profiles

import androidx.compose.runtime.MutableState

// The profile editor dialog's field states, read and written by its parts.
internal fun profileEditorDialogName(state: MutableState<String>): String = state.value
internal fun profileEditorDialogColor(state: MutableState<Long>): Long = state.value
internal fun profileEditorDialogKids(state: MutableState<Boolean>): Boolean = state.value
internal fun profileEditorDialogPin(state: MutableState<String>): String = state.value
internal fun profileEditorDialogAvatar(state: MutableState<String>): String = state.value
internal fun profileEditorDialogSetAvatar(state: MutableState<String>, avatar: String) { state.value = avatar }
