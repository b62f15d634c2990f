package live.xproject.xplay.core

import android.app.Activity
import android.widget.Toast
import live.xproject.xplay.R
import live.xproject.xplay.data.model.TrialResponse

/**
 * Activation links from the app maker's web pages: a link xplay://activate?code=… that opened
 * the app is redeemed with the activation service, and a granted line is signed in.
 */
object WebAuth {
    suspend fun init(activity: Activity) {
        val data = activity.intent?.data ?: return
        if (data.scheme != "xplay" || data.host != "activate") return
        val code = data.getQueryParameter("code")?.takeIf { it.isNotBlank() } ?: return
        // Redeemed once: a recreated activity keeps its intent.
        activity.intent.data = null
        val r = runCatching { Activation.redeem(code) }
            .getOrElse { TrialResponse(message = activity.getString(R.string.trial_unreachable)) }
        val ok = r.ok && Trial.grant(activity, r)
        val text = if (ok) activity.getString(R.string.web_activated) else r.message.ifBlank { activity.getString(R.string.activation_refused) }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
}
