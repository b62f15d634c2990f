package live.xproject.xplay

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.navigation.NavHostController
import live.xproject.xplay.ui.player.Playback

/** Hands the current stream to another app through the system chooser, then leaves the player route. */
internal fun launchExternalPlayer(nav: NavHostController, ctx: Context) {
    Playback.current?.let { item ->
        // No app able to play it leaves only the pop below.
        runCatching {
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.url), "video/*")
            ctx.startActivity(Intent.createChooser(view, ctx.getString(R.string.open_with)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    nav.popBackStack()
}
