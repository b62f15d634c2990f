/*
 * Reports whether the active network runs through a VPN and offers a button that opens the
 * system's VPN settings. vpnActive queries ConnectivityManager once per call. The screen calls it
 * at first composition to seed state and again on every resume, so returning from the settings
 * refreshes the icon tint and the on/off text. Nothing listens for network changes while the
 * screen stays in the foreground.
 */
package live.xproject.xplay.ui.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import live.xproject.xplay.R
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/** True while the device's active network carries its traffic through a VPN. */
private fun vpnActive(context: Context): Boolean {
    // A missing ConnectivityManager gives false here. No active network leads to null
    // capabilities, and so to false, below.
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    // Comparing with true turns a null capabilities object into false, so the screen reads as off.
    return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
}

/** Whether a VPN is on now, and the way to the system's VPN settings. */
@Composable
fun VpnScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The first read happens inside remember, so it runs once per entry into composition, not on
    // every recomposition.
    var active by remember { mutableStateOf(vpnActive(context)) }
    // Read again on every return to the screen, e.g. from the system's VPN settings.
    LifecycleResumeEffect(Unit) {
        active = vpnActive(context)
        // Nothing needs undoing on pause; LifecycleResumeEffect requires this callback, so it is
        // left empty.
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }
            Text(stringResource(R.string.vpn_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(
            Modifier.padding(horizontal = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(XSurface).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tint and the title text both follow active, while the hint below never changes.
            Icon(Icons.Rounded.VpnKey, null, Modifier.size(22.dp), tint = if (active) XBlue else XMuted)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    stringResource(if (active) R.string.vpn_on else R.string.vpn_off),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(stringResource(R.string.vpn_hint), color = XMuted, fontSize = 12.sp)
            }
        }
        Text(
            stringResource(R.string.vpn_open_settings),
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(12.dp)
                .clip(RoundedCornerShape(12.dp)).background(XBlue).tvFocusBorder(12)
                .clickable {
                    // Some TV devices have no VPN settings screen to open.
                    runCatching { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
                }
                .padding(horizontal = 18.dp, vertical = 11.dp),
        )
    }
}
