package live.xproject.xplay.ui.paywall

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.Entitlement
import live.xproject.xplay.core.Trial
import live.xproject.xplay.data.model.TrialInfo
import live.xproject.xplay.ui.intro.MakerButton
import live.xproject.xplay.ui.intro.MakerHeader
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * The purchase: opens the maker's checkout page in the browser; "I have paid" asks the billing
 * service and goes on ([onSubscribed]) only when it answers paid.
 */
@Composable
fun PaywallScreen(onBack: () -> Unit, onSubscribed: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    // This scope is tied to the composition, so leaving the screen cancels a refresh that is still
    // running.
    val scope = rememberCoroutineScope()
    // The details stay null until Trial.info() returns. A checkout tap before then finds a blank
    // URL and shows the no-checkout message.
    var info by remember { mutableStateOf<TrialInfo?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { info = Trial.info() }
    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        MakerHeader(stringResource(R.string.paywall_title), onBack)
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(XSurface).padding(16.dp)) {
                // The price line is drawn only when the details carry a non-blank price.
                info?.price?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                Text(stringResource(R.string.paywall_text), color = XMuted, fontSize = 14.sp)
            }
            message?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp) }
            MakerButton(stringResource(R.string.paywall_checkout), primary = true) {
                val url = info?.subscribe.orEmpty()
                // opened is false when the URL is blank or when startActivity throws, for example
                // if no app can handle the link.
                val opened = url.isNotBlank() &&
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess
                // A successful open clears any earlier message.
                message = if (opened) null else ctx.getString(R.string.paywall_no_checkout)
            }
            MakerButton(stringResource(R.string.paywall_paid)) {
                scope.launch {
                    // A false result leaves the user on this screen with the unpaid message; only
                    // true calls onSubscribed.
                    if (Entitlement.refresh(ctx)) onSubscribed() else message = ctx.getString(R.string.paywall_unpaid)
                }
            }
            MakerButton(stringResource(R.string.paywall_logout), onClick = onLogout)
        }
    }
}
