/*
 * Draws the first screen, plus two pieces it shares: MakerButton and MakerHeader. The screen asks
 * Trial for its offer once, on first composition. Until that answer arrives, the Buy button shows
 * the label without a price, and tapping it passes null to onBuy. Every button only calls its
 * callback, so where each one leads is up to the caller. MakerHeader's back icon runs onBack when
 * given, and otherwise the activity's back dispatcher.
 */
package live.xproject.xplay.ui.intro

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.xproject.xplay.R
import live.xproject.xplay.core.Trial
import live.xproject.xplay.data.model.TrialInfo
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/**
 * First screen: Begin (the saved line or sign-in), Buy (the checkout page from the maker's offer,
 * null until it has loaded), Have a code, and Test drive.
 */
@Composable
fun IntroScreen(
    onBegin: () -> Unit,
    onBuy: (String?) -> Unit,
    onHaveCode: () -> Unit,
    onTestDrive: () -> Unit,
) {
    // Null until Trial.info() returns. A null result leaves it null, and the screen keeps its
    // no-offer labels.
    var info by remember { mutableStateOf<TrialInfo?>(null) }
    // Keyed on Unit, so the fetch runs once per entry into composition and not on recomposition.
    LaunchedEffect(Unit) { info = Trial.info() }
    // A blank price counts as no price, which gives the plain Buy label.
    val price = info?.price?.takeIf { it.isNotBlank() }
    Column(
        Modifier.fillMaxSize().background(XBg).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo, or the brand name alone, at 56 dp high.
        XPlayLogo(height = 56.dp, fontSize = 30.sp)
        // The spacer is inside let, so a brand without a tagline leaves no extra gap.
        BrandState.tagline?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = XMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(28.dp))
        // Caps the buttons at 420 dp. On a wide screen they fill up to that cap, and on a phone
        // they take the full width less the 24 dp padding.
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only Begin is primary and filled with the accent. The others are surface-coloured
            // with accent text.
            MakerButton(stringResource(R.string.intro_begin), primary = true, onClick = onBegin)
            // With a price such as a formatted amount, the price goes into the label's format.
            // Otherwise the plain label is used.
            MakerButton(price?.let { stringResource(R.string.intro_buy_price, it) } ?: stringResource(R.string.intro_buy)) {
                // Info is read at tap time, so a tap before the offer loads, or with no checkout
                // page, passes null.
                onBuy(info?.subscribe)
            }
            MakerButton(stringResource(R.string.intro_have_code), onClick = onHaveCode)
            MakerButton(stringResource(R.string.intro_test_drive), onClick = onTestDrive)
        }
    }
}

/** A full-width button of the intro, trial and paywall screens. */
@Composable
internal fun MakerButton(text: String, primary: Boolean = false, onClick: () -> Unit) {
    // The button is a plain Text. The padding comes after clickable, so the whole 14 dp padded
    // area can be tapped, and the clip before the background rounds both the colour and the
    // ripple.
    Text(
        text,
        color = if (primary) Color.White else XBlue,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (primary) XBlue else XSurface)
            .tvFocusBorder(12).clickable(onClick = onClick).padding(vertical = 14.dp),
    )
}

/** The header row: back icon and a 20 sp bold title; back pops the screen when no [onBack] is given. */
@Composable
internal fun MakerHeader(title: String, onBack: (() -> Unit)? = null) {
    // This is null when no back-dispatcher owner is provided. Back then does nothing unless onBack
    // is given.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // invoke returns Unit, which is not null, so the elvis branch runs only when onBack itself
        // is null.
        IconButton(onClick = { onBack?.invoke() ?: dispatcher?.onBackPressed() }, modifier = Modifier.tvFocusBorder(12)) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.back))
        }
        // The title sits straight after the icon, with no spacer.
        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
