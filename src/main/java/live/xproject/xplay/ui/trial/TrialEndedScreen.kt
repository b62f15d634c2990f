/*
 * Renders the notice for a free trial that has run out: a header, then a card with a bold title
 * over a muted explanation, then two buttons. The screen keeps no state and makes no decision. The
 * caller supplies both callbacks and chooses where each leads, so a tap only invokes the matching
 * lambda.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.R
import live.xproject.xplay.ui.intro.MakerButton
import live.xproject.xplay.ui.intro.MakerHeader
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/** Shown when the free trial is over: see the plans, or continue. */
@Composable
fun TrialEndedScreen(onSeePlans: () -> Unit, onContinue: () -> Unit) {
    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        MakerHeader(stringResource(R.string.trial_title))
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(XSurface).padding(16.dp)) {
                Text(stringResource(R.string.trial_ended_title), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.trial_ended_text), color = XMuted, fontSize = 14.sp)
            }
            // Only this button passes primary = true, which marks seeing the plans as the
            // suggested action. The continue button below passes no primary flag.
            MakerButton(stringResource(R.string.trial_see_plans), primary = true, onClick = onSeePlans)
            MakerButton(stringResource(R.string.trial_continue), onClick = onContinue)
        }
    }
}
