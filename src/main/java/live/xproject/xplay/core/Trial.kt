package live.xproject.xplay.core

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.xproject.xplay.R
import live.xproject.xplay.data.model.TrialInfo
import live.xproject.xplay.data.model.TrialResponse
import live.xproject.xplay.data.prefs.SavedAccount

/**
 * The app maker's free trial and test drive. Only the maker grants one: a granted answer carries
 * the line to sign in and when it ends; a refusal grants nothing.
 */
object Trial {
    /** When the granted trial ends, in epoch ms; 0 when this device has none. */
    var expiresAt by mutableLongStateOf(0L)
        private set

    /** Reads the trial this device was granted, if any. */
    fun init(context: Context) {
        expiresAt = makerPrefs(context).getLong("trial_expires_at", 0L)
    }

    /** The trial offer: hours, price, contact and the checkout page. */
    suspend fun info(): TrialInfo =
        runCatching { Maker.json.decodeFromString(TrialInfo.serializer(), Maker.get("trial_info")) }.getOrElse { TrialInfo() }

    /** Asks the maker for a free trial for this device. */
    suspend fun request(context: Context): TrialResponse = ask(context, "trial")

    /** Asks for a test drive; true when one was granted and signed in, else its refusal is shown. */
    suspend fun seedTestDrive(context: Context): Boolean {
        val r = ask(context, "testdrive")
        if (!r.ok) withContext(Dispatchers.Main) {
            Toast.makeText(context, r.message.ifBlank { context.getString(R.string.testdrive_refused) }, Toast.LENGTH_LONG).show()
        }
        return r.ok
    }

    private suspend fun ask(context: Context, path: String): TrialResponse {
        val r = runCatching { Maker.json.decodeFromString(TrialResponse.serializer(), Maker.post(path, deviceBody(context))) }
            .getOrElse { TrialResponse(message = context.getString(R.string.trial_unreachable)) }
        if (!r.ok || grant(context, r)) return r
        return r.copy(ok = false, message = context.getString(R.string.trial_line_refused))
    }

    /** Signs in the line a granted answer carries and keeps when it ends; false when the portal refuses it. */
    internal suspend fun grant(context: Context, r: TrialResponse): Boolean {
        val portal = r.portal.ifBlank { info().portal }
        val repo = ServiceLocator.xtream
        if (repo.login(portal, r.username, r.password).isFailure) return false
        runCatching { ServiceLocator.accounts.upsert(SavedAccount(repo.portalUrl, r.username, r.password)) }
        expiresAt = r.expiresAt
        makerPrefs(context).edit().putLong("trial_expires_at", r.expiresAt).apply()
        return true
    }
}
