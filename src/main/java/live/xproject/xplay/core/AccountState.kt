package live.xproject.xplay.core

import live.xproject.xplay.R
import live.xproject.xplay.data.model.UserInfo
import live.xproject.xplay.data.repository.XtreamRepository

/** Judges a line the portal accepted: expired, banned or disabled lines are still refused. */
object AccountState {
    private enum class Problem { EXPIRED, BANNED, DISABLED, INACTIVE }

    /** [portalTs] is the portal's clock in epoch seconds, so a wrong device clock does not matter. */
    private fun problem(info: UserInfo, portalTs: Long): Problem? {
        val status = info.status?.trim()?.lowercase().orEmpty()
        val exp = info.expDate?.trim()?.toLongOrNull() ?: 0L
        return when {
            status == "banned" -> Problem.BANNED
            status == "disabled" -> Problem.DISABLED
            status == "expired" || (exp > 0 && exp <= portalTs) -> Problem.EXPIRED
            status.isNotEmpty() && status != "active" -> Problem.INACTIVE
            else -> null
        }
    }

    /** The reason this line must be refused, or null when it may be used. */
    fun refusal(info: UserInfo, portalTs: Long): String? = when (problem(info, portalTs)) {
        null -> null
        Problem.EXPIRED -> "This subscription has expired."
        Problem.BANNED -> "This line has been banned by the provider."
        Problem.DISABLED -> "This line has been disabled by the provider."
        Problem.INACTIVE -> "This line is not active (${info.status})."
    }

    /** The message for the signed-in account's state, or [fallbackRes] when the account looks fine. */
    suspend fun messageFor(repo: XtreamRepository, fallbackRes: Int): Int {
        val info = runCatching { repo.accountInfo() }.getOrNull() ?: return fallbackRes
        if (info.auth != 1) return R.string.account_invalid
        return when (problem(info, System.currentTimeMillis() / 1000)) {
            null -> fallbackRes
            Problem.EXPIRED -> R.string.account_expired
            Problem.BANNED -> R.string.account_banned
            Problem.DISABLED -> R.string.account_disabled
            Problem.INACTIVE -> R.string.account_inactive
        }
    }
}
