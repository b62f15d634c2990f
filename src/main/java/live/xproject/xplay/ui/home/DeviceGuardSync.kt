package live.xproject.xplay.ui.home

import android.content.Context
import live.xproject.xplay.core.DeviceGuard

/** Tells the device guard this device came to the foreground with [username] signed in. */
suspend fun onStartSync(context: Context, username: String) {
    DeviceGuard.check(context, username, firstCheck = false, foreground = true)
}

/** Tells the device guard this device went to the background with [username] signed in. */
suspend fun onStopSync(context: Context, username: String) {
    DeviceGuard.check(context, username, firstCheck = false, foreground = false)
}
