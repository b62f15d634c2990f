/*
 * Runs one press of the update card, reporting progress through the busy and status states that
 * the card reads.
 */
package live.xproject.xplay.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import live.xproject.xplay.core.UpdateManager

/** Checks for an update; when one is already available, downloads and installs it. */
suspend fun runUpdateCard(available: Boolean, downloadingStr: String, context: Context, checkingStr: String, upToDateStr: String, busy: MutableState<Boolean>, status: MutableState<String?>, info: MutableState<UpdateManager.Info?>) {
    if (!available) {
        busy.value = true
        status.value = checkingStr
        val i = UpdateManager.check()
        info.value = i
        busy.value = false
        // Clearing status signals that a newer release was found; a null or not-newer result shows
        // the up-to-date text instead.
        status.value = if (i != null && UpdateManager.isNewer(i)) null else upToDateStr
    } else {
        busy.value = true
        status.value = downloadingStr
        // Relies on info from an earlier check being non-null.
        val file = UpdateManager.download(context, info.value!!.url)
        busy.value = false
        if (file != null) UpdateManager.install(context, file)
    }
}
