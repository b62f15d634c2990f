/*
 * Shows the maker's remote notice once, in a plain dialog. A notice with no id or a blank id is
 * never shown, and ids already shown are kept in the maker's prefs under notices_seen.
 */
package live.xproject.xplay.core

import android.app.Activity
import android.app.AlertDialog
import live.xproject.xplay.data.model.RemoteConfig

/** The maker's notice from the remote config, shown once per notice id. */
object Notices {
    fun showIfNew(activity: Activity, cfg: RemoteConfig) {
        val notice = cfg.notice ?: return
        if (notice.id.isBlank()) return
        val prefs = makerPrefs(activity)
        val seen = prefs.getStringSet("notices_seen", null).orEmpty()
        if (notice.id in seen) return
        // The id is saved before the dialog opens, so a notice that is closed or cut off is not
        // shown again. The new set is written as a fresh copy, not changed in place.
        prefs.edit().putStringSet("notices_seen", seen + notice.id).apply()
        AlertDialog.Builder(activity)
            .setTitle(notice.title.ifBlank { null })
            .setMessage(notice.text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
