package live.xproject.xplay.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Small state the maker's clients keep on this device (device id, seen notices, install ping, trial end). */
internal fun makerPrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("xplay_maker", Context.MODE_PRIVATE)

/** A JSON body naming this device, plus [more]. */
internal fun deviceBody(context: Context, more: JsonObjectBuilder.() -> Unit = {}): String =
    buildJsonObject { put("deviceId", DeviceGuard.deviceId(context)); more() }.toString()

/**
 * The provider's device guard, run by the app maker's service: whether this device may use the
 * signed-in line, the provider's notices, and logins the provider grants to the device.
 */
object DeviceGuard {
    /** A login the provider grants this device. */
    @Serializable data class Grant(val u: String = "", val p: String = "")

    /** The guard's answer for this device and line. */
    @Serializable
    data class Verdict(
        val allowed: Boolean = true,
        val signout: Boolean = false,
        val notice: String = "",
        val login: Grant? = null,
        val reason: String = "",
    )

    @Serializable private data class Claim(val login: Grant? = null)

    /** This install's id, made once and kept. */
    @Synchronized fun deviceId(context: Context): String {
        val prefs = makerPrefs(context)
        prefs.getString("device_id", null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    /** A login the provider granted this device while no line is signed in, or null. */
    suspend fun claim(context: Context): Grant? = runCatching {
        Maker.json.decodeFromString(Claim.serializer(), Maker.post("device/claim", deviceBody(context))).login
    }.getOrNull()

    /** Asks whether this device may go on using [username]; an unreachable guard leaves the line alone. */
    suspend fun check(
        context: Context,
        username: String,
        firstCheck: Boolean,
        foreground: Boolean,
        witness: Boolean = false,
    ): Verdict = runCatching {
        val body = deviceBody(context) {
            put("username", username); put("firstCheck", firstCheck); put("foreground", foreground); put("witness", witness)
        }
        Maker.json.decodeFromString(Verdict.serializer(), Maker.post("device/check", body))
    }.getOrElse { Verdict() }

    /** Tells the guard [username] signed out on this device, freeing its place. */
    suspend fun signalLogout(context: Context, username: String) {
        runCatching { Maker.post("device/logout", deviceBody(context) { put("username", username) }) }
    }
}
