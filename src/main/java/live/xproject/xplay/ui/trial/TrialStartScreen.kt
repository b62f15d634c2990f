/*
 * Shows the trial offer and lets the user ask for a trial, but skips the offer on a device that
 * ActivationGate already reports as activated. On first composition a LaunchedEffect either calls
 * onActivated or loads TrialInfo into state. The offer card appears only once that info is
 * non-null. Tapping start sets busy and runs Trial.request in a coroutine scoped to this
 * composition. On success it calls onStartTrial; otherwise it stores a message, drawn in red above
 * the buttons.
 */
package live.xproject.xplay.ui.trial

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
import live.xproject.xplay.core.ActivationGate
import live.xproject.xplay.core.Trial
import live.xproject.xplay.data.model.TrialInfo
import live.xproject.xplay.ui.intro.MakerButton
import live.xproject.xplay.ui.intro.MakerHeader
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * The maker's free-trial offer. Starting asks the maker for a trial: a granted one is signed in
 * and goes on ([onStartTrial]); a refusal shows its message. A device the licence check accepts
 * goes straight on ([onActivated]).
 */
@Composable
fun TrialStartScreen(
    onStartTrial: () -> Unit,
    onAlreadyHaveCode: () -> Unit,
    onActivated: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<TrialInfo?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so this runs once when the screen enters composition, not on each
    // recomposition. On an activated device the trial info is never loaded.
    LaunchedEffect(Unit) {
        if (ActivationGate.activated) onActivated() else info = Trial.info()
    }
    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        MakerHeader(stringResource(R.string.trial_title))
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            info?.let { i ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(XSurface).padding(16.dp)) {
                    Text(stringResource(R.string.trial_offer, i.hours), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The price and contact lines are optional: a blank value hides the whole line
                    // instead of formatting the string with an empty argument.
                    if (i.price.isNotBlank()) Text(stringResource(R.string.trial_price, i.price), color = XMuted, fontSize = 14.sp)
                    if (i.telegram.isNotBlank()) Text(stringResource(R.string.trial_contact, i.telegram), color = XMuted, fontSize = 14.sp)
                }
            }
            message?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp) }
            MakerButton(stringResource(if (busy) R.string.trial_starting else R.string.trial_start), primary = true) {
                // The busy guard drops repeated taps while a request is in flight, so this button
                // runs at most one Trial.request at a time. Meanwhile the label switches to the
                // starting text.
                if (!busy) {
                    busy = true
                    scope.launch {
                        val r = Trial.request(ctx)
                        // busy is cleared before branching, so after a refusal the button works
                        // again. A refusal with a blank message falls back to the generic refused
                        // string.
                        busy = false
                        if (r.ok) onStartTrial() else message = r.message.ifBlank { ctx.getString(R.string.trial_refused) }
                    }
                }
            }
            MakerButton(stringResource(R.string.trial_have_code), onClick = onAlreadyHaveCode)
        }
    }
}
