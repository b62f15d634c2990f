package live.xproject.xplay.data.prefs

import kotlinx.serialization.Serializable

/** A line the user signed in with on this device. */
@Serializable
data class SavedAccount(val portal: String, val username: String, val password: String) {
    /** One entry per portal and username. */
    val key: String get() = "${portal.trimEnd('/')}|$username"
}
