/*
 * Runs a background guard loop for the signed-in profile inside a composable. A single
 * LaunchedEffect polls DeviceGuard, puts any provider notice into the provNotice state that drives
 * the dialog above it, signs the profile out when the verdict forbids it, and applies granted
 * logins through applyGrant. The loop reads repo.currentUsername on each pass, so sign-in and
 * sign-out elsewhere change its timing without restarting it. A DisposableEffect tied to the
 * lifecycle owner passes stop and start events for a signed-in user to onStopSync and onStartSync
 * on an IO scope. onForcedLogin is called only after applyGrant returns true.
 */
package live.xproject.xplay.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.DeviceGuard
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.StreamReport
import live.xproject.xplay.core.SyncManager
import live.xproject.xplay.data.prefs.SavedAccount
import live.xproject.xplay.data.repository.XtreamRepository
import live.xproject.xplay.ui.components.tvFocusBorder

/**
 * Watches the signed-in profile against the device guard.
 *
 *  - shows provider notices in a dialog
 *  - signs the profile out when the device is no longer allowed
 *  - applies logins granted by the provider, also while no profile is signed in
 */
@Composable
fun DeviceGuardWatcher(
    onSignedOut: () -> Unit,
    onForcedLogin: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the notice text, and null hides the dialog. Both the dismiss request and the OK button
    // set it back to null, which removes the dialog on the next recomposition.
    val provNotice = remember { mutableStateOf<String?>(null) }

    // A provider message is shown as an in-app dialog, dismissed by the OK button.
    val notice = provNotice.value
    if (notice != null) {
        Dialog(onDismissRequest = { provNotice.value = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF121826), RoundedCornerShape(16.dp))
                    .padding(20.dp),
            ) {
                Text(
                    text = stringResource(R.string.provider_message),
                    color = Color(0xFF4C8DFF),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                // Caps the message area at 260dp and lets it scroll, so a long notice cannot push
                // the OK button off screen.
                Column(
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(text = notice, color = Color(0xFFE8EDF5), fontSize = 15.sp, lineHeight = 21.sp)
                }
                Spacer(Modifier.height(18.dp))
                Box(
                    modifier = Modifier
                        .align(Alignment.End)
                        .background(Color(0xFF2B6FF0), RoundedCornerShape(10.dp))
                        .tvFocusBorder(10)
                        .clickable { provNotice.value = null }
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                ) {
                    Text(text = stringResource(R.string.provider_message_ok), color = Color.White, fontSize = 15.sp)
                }
            }
        }
    }

    // Polls the guard: every 2s while no profile is signed in (asking for a granted login on
    // every 15th tick), every 60s while signed in and started.
    LaunchedEffect(Unit) {
        // The key is Unit, so this block runs once when the composable enters composition;
        // recompositions do not restart the loop or install the logout hook again.
        StreamReport.setDeviceId(DeviceGuard.deviceId(context))
        val repo = ServiceLocator.xtream
        // Assigns the logout callback on the shared repository, replacing any callback set there
        // before.
        repo.onLogout = { username -> DeviceGuard.signalLogout(context, username) }
        var ticks = 0
        // Starts true and is set back to true after a sign-out, after a forced login and on every
        // pass without a profile; it turns false only once a check passes without a login.
        var firstCheck = true
        while (isActive) {
            val currentUsername = repo.currentUsername
            if (currentUsername.isBlank()) {
                firstCheck = true
                // Because of the post-increment, the claim runs when ticks was 14, 29, 44 and so
                // on. That is every 15th 2-second tick, or about every 30 seconds.
                if (ticks++ % 15 == 14) {
                    val claimGrant = DeviceGuard.claim(context)
                    if (claimGrant != null && applyGrant(repo, context, claimGrant, "")) {
                        onForcedLogin()
                        ticks = 0
                        delay(1_000)
                        continue
                    }
                }
                delay(2_000)
                continue
            }
            // When a profile is signed in but the lifecycle is below STARTED, the check is skipped
            // and the loop sleeps 60s. The state is read again only after that sleep, so returning
            // to the foreground can wait up to a minute.
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                delay(60_000)
                continue
            }
            val v = DeviceGuard.check(context, currentUsername, firstCheck, true, witness = true)
            if (v.allowed && !v.signout) {
                if (v.notice.isNotBlank()) provNotice.value = v.notice // provider note -> in-app dialog
                val login = v.login
                // A login in the verdict replaces the current session. The 1s delay and the reset
                // of firstCheck make the next pass check the new username as a first check.
                if (login != null && applyGrant(repo, context, login, currentUsername)) {
                    onForcedLogin()
                    ticks = 0
                    firstCheck = true
                    delay(1_000)
                    continue
                }
                firstCheck = false
                delay(60_000)
                continue
            }

            // Reached when the verdict is not allowed or asks for a signout. The reason is shown,
            // or a default text when it is blank. Any exception from logout is swallowed, and
            // onSignedOut is still called.
            Toast.makeText(context, v.reason.ifBlank { "You have been signed out." }, Toast.LENGTH_LONG).show()
            runCatching { repo.logout() }
            onSignedOut()
            firstCheck = true
            delay(2_000)
        }
    }

    // Reports foreground/background transitions while a profile is signed in.
    DisposableEffect(lifecycleOwner) {
        // Work launched from the observer runs on the IO dispatcher, not on the thread that
        // delivers lifecycle callbacks.
        val scope = CoroutineScope(Dispatchers.IO)
        val observer = LifecycleEventObserver { _, event ->
            val u = ServiceLocator.xtream.currentUsername
            if (u.isBlank()) return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_STOP -> scope.launch { onStopSync(context, u) }
                Lifecycle.Event.ON_START -> scope.launch { onStartSync(context, u) }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

/**
 * Logs into the provider with credentials granted by the guard.
 * Returns true when the login succeeded and the caller may open the portal (onForcedLogin).
 */
private suspend fun applyGrant(
    repo: XtreamRepository,
    context: Context,
    login: DeviceGuard.Grant,
    previousUsername: String,
): Boolean {
    // Rejects a grant when either field is blank, before sync state is reset or a login is
    // attempted.
    if (login.u.isBlank() || login.p.isBlank()) return false
    // The reset happens before the login attempt, so it takes effect even when the login then
    // fails.
    runCatching { SyncManager.reset() }
    // Signed out (a claim), the portal is the one of the last line saved on this device.
    val portalUrl = repo.portalUrl.ifBlank { runCatching { ServiceLocator.accounts.list().lastOrNull()?.portal }.getOrNull().orEmpty() }
    // ok is true only when login returns without throwing and its result reports success; both an
    // exception and a failed result give false.
    val ok = runCatching { repo.login(portalUrl, login.u, login.p) }.getOrNull()?.isSuccess == true
    Toast.makeText(
        context,
        if (ok) "Signed in as ${login.u} by your provider."
        else "Your provider tried to sign this device in, but those details were refused.",
        Toast.LENGTH_LONG,
    ).show()
    if (!ok) return false
    // Signals a logout only when an account was signed in and it differs from the granted one.
    // Claims pass an empty previous username, so nothing is signalled for them.
    if (previousUsername.isNotBlank() && previousUsername != login.u) {
        runCatching { DeviceGuard.signalLogout(context, previousUsername) } // sign the previous account out
    }
    // Save the granted account on this device.
    runCatching {
        // An exception while saving is ignored, so the grant still counts as applied and true is
        // returned.
        ServiceLocator.accounts.upsert(SavedAccount(repo.portalUrl, login.u, login.p))
    }
    return true
}
