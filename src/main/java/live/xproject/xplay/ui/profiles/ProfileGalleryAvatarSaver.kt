/*
 * Hands the given image uri to the store as the avatar for the edited profile's id; a null result
 * leaves the editor's avatar state untouched.
 */
package live.xproject.xplay.ui.profiles

import android.net.Uri
import androidx.compose.runtime.MutableState
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun saveGalleryAvatar(store: ProfileStore, initial: Profile, uri: Uri, avatarState: MutableState<String>) {
    val saved = store.saveAvatar(initial.id, uri)
    if (saved != null) profileEditorDialogSetAvatar(avatarState, saved)
}
