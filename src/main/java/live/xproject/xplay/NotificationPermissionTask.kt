/*
 * Requests the notification permission through a caller-registered launcher, only if it is
 * missing; the result goes to that launcher's callback.
 */
package live.xproject.xplay

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

/**
 * Asks for the notification permission when it is not granted yet.
 */
internal fun Context.notificationPermissionTask(
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val granted = ContextCompat.checkSelfPermission(
        this, android.Manifest.permission.POST_NOTIFICATIONS
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    // Rechecked on each call, so granted users are never prompted again.
    if (!granted) permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
}
