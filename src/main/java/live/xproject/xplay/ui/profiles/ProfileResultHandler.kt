/*
 * Wraps the result callback as a function object that forwards the Boolean result, which may be
 * null, with its scope, pending-capture state, store, profile and avatar state to onProfileResult.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

class ProfileResultHandler(
    private val scope: CoroutineScope,
    private val pendingCaptureState: MutableState<*>,
    private val store: ProfileStore,
    private val profile: Profile,
    private val avatarState: MutableState<*>
) : (Boolean?) -> Any? {
    override fun invoke(ok: Boolean?): Any? {
        return onProfileResult(scope, pendingCaptureState, store, profile, avatarState, ok)
    }
}
