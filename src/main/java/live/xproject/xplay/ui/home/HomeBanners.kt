/*
 * Draws three banners under home's tabs: an offer to install a newer version, the free-trial
 * countdown, and the line's expiry warning. Each draws nothing when it has nothing to say, and all
 * share the private Banner row. UpdateBanner and ExpiryBanner fetch once, in a LaunchedEffect
 * keyed on Unit, and keep the result in remembered state. So they appear only after the fetch ends
 * and do not fetch again on recomposition. TrialBanner reads Trial and Entitlement directly each
 * time it composes. All times are in milliseconds and are rounded up to whole hours or days.
 */
package live.xproject.xplay.ui.home

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.Entitlement
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.Trial
import live.xproject.xplay.core.UpdateManager
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XSurface

/**
 * One hour is 3,600,000 ms, so a day is 86,400,000 ms.
 */
private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 24 * HOUR_MS

/** A line expiring within this many days gets the expiry banner. */
private const val EXPIRY_WARN_DAYS = 7

/** The maker's update offer: shown when a newer version is out; Install downloads it and opens the installer. */
@Composable
fun UpdateBanner() {
    // The context for the download, the installer and the failure toast.
    val ctx = LocalContext.current
    // This scope is cancelled when the banner leaves composition, and a download running in it is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // Null until the check finds a newer version.
    var info by remember { mutableStateOf<UpdateManager.Info?>(null) }
    // True while a download runs. It guards against a second tap and switches the button label.
    var busy by remember { mutableStateOf(false) }
    // A failed check or a version that is not newer leaves info null, so no banner is shown.
    LaunchedEffect(Unit) { info = UpdateManager.check()?.takeIf(UpdateManager::isNewer) }
    // Draws nothing until there is an offer.
    val offer = info ?: return
    Banner(
        stringResource(R.string.update_banner, offer.versionName),
        stringResource(if (busy) R.string.update_downloading else R.string.update_install),
    ) {
        // Taps made while a download is running are ignored.
        if (!busy) {
            busy = true
            scope.launch {
                val file = UpdateManager.download(ctx, offer.url)
                // Busy is cleared before installing or warning, so after a failed download the
                // button can be tapped again to retry.
                busy = false
                // A null file means the download failed, and a long toast says so.
                if (file != null) UpdateManager.install(ctx, file)
                else Toast.makeText(ctx, R.string.update_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/** Time left on the maker's free trial, or that it has ended; nothing without a trial or once paid. */
@Composable
fun TrialBanner() {
    // Zero or less means there is no trial.
    val until = Trial.expiresAt
    // There is no banner without a trial, or once the user has paid.
    if (until <= 0L || Entitlement.paid) return
    // The time left can be negative, which shows the ended text. It is worked out only on
    // composition, so the count moves only when something recomposes the banner.
    val left = until - System.currentTimeMillis()
    // Hours are rounded up: 90 minutes left gives (5,400,000 + 3,599,999) / 3,600,000 = 2, and 1
    // ms left gives 1. So the banner does not show 0 hours while time remains.
    Banner(
        if (left > 0) stringResource(R.string.trial_banner_left, ((left + HOUR_MS - 1) / HOUR_MS).toInt())
        else stringResource(R.string.trial_banner_ended),
    )
}

/** The signed-in line's expiry, from the portal's account info, when it is near or has passed. */
@Composable
fun ExpiryBanner() {
    // Null means no warning.
    var days by remember { mutableStateOf<Int?>(null) }
    // Runs once. A failed call or an unusable expiry leaves days null.
    LaunchedEffect(Unit) {
        // Any error from the portal is swallowed, and the banner stays hidden.
        val info = runCatching { ServiceLocator.xtream.accountInfo() }.getOrNull() ?: return@LaunchedEffect
        // A blank or missing expiry is an unlimited line.
        val exp = info.expDate?.trim()?.toLongOrNull()?.takeIf { it > 0 } ?: return@LaunchedEffect
        // The expiry comes in epoch seconds, so it is scaled to milliseconds before the current
        // time is subtracted.
        val left = exp * 1000 - System.currentTimeMillis()
        // Only lines with less than 7 days left get a value. Days are rounded up, so 30 hours left
        // gives 2. A past expiry gives zero or less and is clamped to 0: five hours past gives
        // 68,399,999 / 86,400,000 = 0.
        if (left < EXPIRY_WARN_DAYS * DAY_MS) days = ((left + DAY_MS - 1) / DAY_MS).coerceAtLeast(0).toInt()
    }
    // Draws nothing until a day count is set.
    val d = days ?: return
    // Zero shows the expired text. Otherwise d is both the plural count and the format argument.
    Banner(if (d == 0) stringResource(R.string.account_expired) else pluralStringResource(R.plurals.expiry_banner, d, d))
}

/** One banner row under the tabs, with an optional action. */
@Composable
private fun Banner(text: String, action: String? = null, onAction: () -> Unit = {}) {
    // The first padding is an outer 10 dp margin. The clip and the background then shape the
    // banner, and the last padding spaces the text inside it.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp)).background(XSurface).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the text take the remaining width, so the action sits at the end.
        Text(text, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // With no action text there is no button, and onAction is never wired to anything.
        if (action != null) {
            Spacer(Modifier.width(10.dp))
            // The action's clip, background and clickable come before its padding, so the whole
            // rounded pill responds to taps.
            Text(
                action, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(XBlue).tvFocusBorder(10)
                    .clickable(onClick = onAction).padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
