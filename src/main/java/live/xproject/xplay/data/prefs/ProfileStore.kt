/*
 * Keeps viewer profiles in a Preferences DataStore as one JSON string holding the whole list. The
 * same store holds the active profile id and a master PIN with its on/off flag. Readers observe
 * the Flows, which decode the list again on every change. Writers do each read-modify-write of the
 * list inside a single edit transaction. Avatar pictures are files named after the profile id in
 * an avatars folder in app storage: saveAvatar writes them and delete removes them.
 */
package live.xproject.xplay.data.prefs

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The delegate creates one DataStore for this name on first access, and every ProfileStore
 * instance shares it through this Context extension.
 */
private val Context.profileStore by preferencesDataStore("xplay_profiles")

/**
 * A viewer profile. [color] is an ARGB value; [avatar] is blank, "fig:<key>" for a built-in
 * figure, or the path of a saved picture.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val color: Long,
    val isKids: Boolean = false,
    val pin: String = "",
    val avatar: String = "",
)

/** Profiles, the active one, and the master PIN that guards them. */
class ProfileStore(private val context: Context) {
    // ignoreUnknownKeys lets a list that holds extra profile fields still decode. Fields missing
    // from stored JSON fall back to the defaults declared on Profile.
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(Profile.serializer())

    object Keys {
        val PROFILES = stringPreferencesKey("profiles")
        val ACTIVE = stringPreferencesKey("active")
        val MASTER_PIN = stringPreferencesKey("master_pin")
        val MASTER_PIN_ON = booleanPreferencesKey("master_pin_enabled")
    }

    // The palette for profile colours. Index 0 is the colour given to the seeded default profile.
    val avatarColors: List<Long> = listOf(0xFF2B6FF0, 0xFFE0464E, 0xFF2EAD6B, 0xFFF2A93B, 0xFF8E5CF0, 0xFF1FB5C9)

    /** The stored list; missing or unreadable data gives an empty list. */
    fun decode(raw: String?): List<Profile> =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    // Each emission decodes the whole JSON list again, so an unreadable value shows as an empty
    // list instead of an error.
    val profiles: Flow<List<Profile>> = context.profileStore.data.map { decode(it[Keys.PROFILES]) }
    // Null until setActive runs, and null again after the active profile is deleted.
    val activeId: Flow<String?> = context.profileStore.data.map { it[Keys.ACTIVE] }
    val masterPin: Flow<String> = context.profileStore.data.map { it[Keys.MASTER_PIN].orEmpty() }
    // Defaults to false, and is stored apart from whether any PIN string is saved.
    val masterPinEnabled: Flow<Boolean> = context.profileStore.data.map { it[Keys.MASTER_PIN_ON] ?: false }

    fun newId(): String = UUID.randomUUID().toString()

    /** Creates the default "main" profile when there is none. */
    suspend fun ensureDefault() {
        context.profileStore.edit { p ->
            if (decode(p[Keys.PROFILES]).isEmpty())
                // The emptiness check and the write share one edit, so two concurrent callers
                // cannot both add the profile. Its fixed id "main" can never equal a UUID string
                // from newId.
                p[Keys.PROFILES] = json.encodeToString(serializer, listOf(Profile("main", "Main", avatarColors[0])))
        }
    }

    suspend fun upsert(profile: Profile) {
        context.profileStore.edit { p ->
            val list = decode(p[Keys.PROFILES])
            // An existing id is replaced in place and the list order is kept. A new id is
            // appended: with [A,B], an edited B gives [A,B'] and a new C gives [A,B,C]. If the
            // stored JSON cannot be decoded, decode gives an empty list, so only this profile is
            // written.
            val updated = if (list.any { it.id == profile.id }) list.map { if (it.id == profile.id) profile else it } else list + profile
            p[Keys.PROFILES] = json.encodeToString(serializer, updated)
        }
    }

    suspend fun delete(id: String) {
        context.profileStore.edit { p ->
            p[Keys.PROFILES] = json.encodeToString(serializer, decode(p[Keys.PROFILES]).filterNot { it.id == id })
            // Clearing the active id keeps it from naming a profile that is gone, and isActiveKids
            // then returns false.
            if (p[Keys.ACTIVE] == id) p.remove(Keys.ACTIVE)
        }
        // Runs after the edit has committed. File.delete just returns false when the profile never
        // had a saved picture.
        File(avatarDir(), "$id.jpg").delete()
    }

    suspend fun setActive(id: String) { context.profileStore.edit { it[Keys.ACTIVE] = id } }

    suspend fun setMasterPin(pin: String, enabled: Boolean) {
        context.profileStore.edit { it[Keys.MASTER_PIN] = pin; it[Keys.MASTER_PIN_ON] = enabled }
    }

    /** True while the active profile is a kids profile. */
    suspend fun isActiveKids(): Boolean {
        // One snapshot is read, so the active id and the list come from the same state.
        val p = context.profileStore.data.first()
        val active = p[Keys.ACTIVE] ?: return false
        // An active id with no matching profile counts as not kids.
        return decode(p[Keys.PROFILES]).firstOrNull { it.id == active }?.isKids == true
    }

    // mkdirs runs on every call and does nothing once the folder exists.
    private fun avatarDir() = File(context.filesDir, "avatars").apply { mkdirs() }

    /** Copies the picture at [uri] into app storage for the profile; returns its path, or null. */
    suspend fun saveAvatar(profileId: String, uri: Uri): String? = withContext(Dispatchers.IO) {
        // Any failure becomes null: a null stream from the resolver (the !! throws) or an I/O
        // error while copying.
        runCatching {
            // Each profile has a fixed file name, so a new picture overwrites the old one and
            // delete finds the same file.
            val file = File(avatarDir(), "$profileId.jpg")
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        }.getOrNull()
    }
}
