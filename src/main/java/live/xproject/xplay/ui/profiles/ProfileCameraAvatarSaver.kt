/*
 * Hands the given image uri to the store as the avatar for the edited profile's id; only a
 * non-null result replaces the editor's avatar state.
 */
package live.xproject.xplay.ui.profiles

import android.net.Uri
import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun saveCameraAvatar(store: ProfileStore, initial: Profile, uri: Uri, avatarState: MutableState<String>) {
    val saved = store.saveAvatar(initial.id, uri)
    if (saved != null) profileEditorDialogSetAvatar(avatarState, saved)
}
