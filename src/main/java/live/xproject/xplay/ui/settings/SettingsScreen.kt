/*
 * Builds the Settings tab as one scrolling column of sections made of EntryRow, Card and Chip,
 * three small composables that fix the look of rows and buttons. Values are read from
 * ServiceLocator's app preferences and profiles as lifecycle-aware state. Each tap launches a
 * suspend helper on a scope tied to this composition, passing the preference store or a state
 * holder so that writes show up again through the collected flows. Navigation taps only call the
 * callbacks given by the caller. UpdateCard keeps its own busy, status and found-update state and
 * runs the check or install through runUpdateCard.
 */
package live.xproject.xplay.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.core.UpdateManager
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface
import live.xproject.xplay.ui.theme.XSurfaceElevated

/** Hours the catalogue refresh interval can be set to. */
private val REFRESH_HOURS = listOf(6, 12, 24, 48)

/** The Settings tab of home: the app's preferences, the screens behind it, and signing out. */
@Composable
fun SettingsScreen(
    onSwitchProfile: () -> Unit,
    onOpenVpn: () -> Unit,
    onOpenAccounts: () -> Unit,
    onOpenReminders: () -> Unit,
    onOpenCategories: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Preferences come straight from ServiceLocator rather than from a view model, so each value
    // below is collected here.
    val prefs = ServiceLocator.appPrefs
    val profiles = ServiceLocator.profiles
    val context = LocalContext.current
    // Work launched on this scope is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The stored values; the two player flows hold null until read, which shows their defaults.
    val playerEngine = remember { prefs.playerEngine.filterNotNull() }.collectAsStateWithLifecycle("exo")
    val externalPlayer = remember { prefs.externalPlayer.filterNotNull() }.collectAsStateWithLifecycle(false)
    val adultAllowed by prefs.adultAllowed.collectAsStateWithLifecycle(false)
    // Until the stored value arrives, 12 is used, so the 12-hour chip starts selected.
    val refreshHours by prefs.refreshHours.collectAsStateWithLifecycle(12)
    // Null until read, which matches no swatch, so no ring is drawn.
    val accent by prefs.themeAccent.collectAsStateWithLifecycle(null)
    val masterPinOn by profiles.masterPinEnabled.collectAsStateWithLifecycle(false)
    // The typed master PIN, held as a MutableState so it can be handed to setMasterPin.
    val pin = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().background(XBg).verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Section(R.string.settings_section_general)
        // A null hint leaves the row with just its title.
        EntryRow(stringResource(R.string.settings_switch_profile), null, onClick = onSwitchProfile)
        EntryRow(stringResource(R.string.settings_accounts), stringResource(R.string.settings_accounts_hint), onClick = onOpenAccounts)
        EntryRow(stringResource(R.string.settings_categories), stringResource(R.string.settings_categories_hint), onClick = onOpenCategories)
        EntryRow(stringResource(R.string.settings_reminders), null, onClick = onOpenReminders)
        EntryRow(stringResource(R.string.settings_vpn), stringResource(R.string.settings_vpn_hint), onClick = onOpenVpn)

        Section(R.string.settings_section_playback)
        // Any engine value other than "vlc" is labelled as the Exo engine, including the "exo"
        // default used before the preference is read.
        EntryRow(
            stringResource(R.string.settings_player_engine), stringResource(R.string.settings_player_engine_hint),
            value = stringResource(if (playerEngine.value == "vlc") R.string.settings_engine_vlc else R.string.settings_engine_exo),
        ) { scope.launch { togglePlayerEngine(prefs, playerEngine) } }
        EntryRow(
            stringResource(R.string.settings_external_player), stringResource(R.string.settings_external_player_hint),
            value = stringResource(if (externalPlayer.value) R.string.settings_on else R.string.settings_off),
        ) { scope.launch { toggleExternalPlayer(prefs, externalPlayer) } }
        Card(stringResource(R.string.settings_refresh), stringResource(R.string.settings_refresh_hint)) {
            // One chip per allowed interval; a chip is selected when its hour count equals
            // refreshHours, and tapping it passes that count to setRefreshHours.
            REFRESH_HOURS.forEach { h ->
                Chip(stringResource(R.string.settings_hours, h), h == refreshHours) { scope.launch { setRefreshHours(prefs, h) } }
            }
        }

        Section(R.string.settings_section_parental)
        // The value text is the allowed label when adult content is allowed and the allow prompt
        // otherwise; the tap calls setAdultAllowed with only the preference store.
        EntryRow(
            stringResource(R.string.settings_adult), stringResource(R.string.settings_adult_hint),
            value = stringResource(if (adultAllowed) R.string.settings_adult_allowed else R.string.settings_adult_allow),
        ) { scope.launch { setAdultAllowed(prefs) } }
        Card(
            stringResource(R.string.settings_master_pin),
            stringResource(if (masterPinOn) R.string.settings_master_pin_on else R.string.settings_master_pin_hint),
        ) {
            // With a master PIN set, only a clear button is offered; otherwise a PIN field and a
            // set button are shown.
            if (masterPinOn) {
                Chip(stringResource(R.string.settings_master_pin_clear), false) { scope.launch { clearMasterPin(profiles) } }
            } else {
                OutlinedTextField(
                    value = pin.value,
                    onValueChange = { v -> pin.value = v.filter(Char::isDigit) },
                    placeholder = { Text(stringResource(R.string.enter_pin)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.width(160.dp),
                )
                Chip(stringResource(R.string.settings_master_pin_set), false) {
                    // An empty PIN is ignored; the field is emptied only after setMasterPin
                    // returns.
                    if (pin.value.isNotEmpty()) scope.launch { setMasterPin(profiles, pin); pin.value = "" }
                }
            }
        }

        Section(R.string.settings_section_appearance)
        Card(stringResource(R.string.settings_accent), stringResource(R.string.settings_accent_hint)) {
            // Each swatch colour becomes a #RRGGBB string with the alpha byte masked off, so
            // 0xFF2B6FF0 gives "#2B6FF0". That string is passed to applyThemeAccent and compared,
            // ignoring case, with accent to draw the white ring.
            profiles.avatarColors.forEach { c ->
                val hex = "#%06X".format(c and 0xFFFFFF)
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(Color(c))
                        .border(3.dp, if (hex.equals(accent, ignoreCase = true)) Color.White else Color.Transparent, CircleShape)
                        .tvFocusBorder(17)
                        .semantics { contentDescription = hex }
                        .clickable { scope.launch { applyThemeAccent(prefs, hex) } }
                )
            }
        }

        Section(R.string.settings_section_app)
        UpdateCard()
        EntryRow(stringResource(R.string.settings_clear_cache), stringResource(R.string.settings_clear_cache_hint)) {
            // clearCaches toasts after its IO step, so it is resumed on the main thread.
            scope.launch(Dispatchers.Main) { clearCaches(context) }
        }
        EntryRow(stringResource(R.string.settings_log_out), stringResource(R.string.settings_log_out_hint)) {
            // logout receives the xtream repository and the onLoggedOut callback.
            scope.launch { logout(ServiceLocator.xtream, onLoggedOut) }
        }
        Spacer(Modifier.size(16.dp))
    }
}

/** The maker's update offer: the first tap checks, and once a newer version is found the next downloads and installs it. */
@Composable
private fun UpdateCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy, status and info are passed to runUpdateCard as the state objects themselves, so the
    // changes it makes recompose this card.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<UpdateManager.Info?>(null) }
    // True only when an update was found and isNewer accepts it; a null info gives false through
    // == true.
    val available = info.value?.let(UpdateManager::isNewer) == true
    // These strings are resolved here because stringResource can only run during composition, not
    // inside the launched coroutine.
    val checkingStr = stringResource(R.string.settings_update_checking)
    val downloadingStr = stringResource(R.string.update_downloading)
    val upToDateStr = stringResource(R.string.settings_update_up_to_date)
    // While busy, the hint is the status text, or empty if there is none. Otherwise a newer
    // version names itself, and failing that the last status or the default hint is shown.
    val hint = when {
        busy.value -> status.value.orEmpty()
        available -> stringResource(R.string.update_banner, info.value!!.versionName)
        else -> status.value ?: stringResource(R.string.settings_update_hint)
    }
    Card(stringResource(R.string.settings_update), hint) {
        // Once a newer version is known, the chip reads install and is drawn selected; before that
        // it offers a check.
        Chip(stringResource(if (available) R.string.update_install else R.string.settings_update_check), available) {
            // Taps are ignored while busy is true.
            if (!busy.value) scope.launch {
                runUpdateCard(available, downloadingStr, context, checkingStr, upToDateStr, busy, status, info)
            }
        }
    }
}

@Composable
private fun Section(title: Int) {
    Text(stringResource(title), color = XMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 10.dp))
}

/** A tappable row: title, a muted hint below it, and the current value on the right. */
@Composable
private fun EntryRow(title: String, hint: String?, value: String? = null, onClick: () -> Unit) {
    // clip comes before background so the fill is rounded, and padding comes after clickable so
    // the whole padded row reacts to taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface).tvFocusBorder(12)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the free width, pushing the value to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (hint != null) Text(hint, color = XMuted, fontSize = 12.sp)
        }
        if (value != null) Text(value, color = XBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A row holding its own controls under the title. */
@Composable
private fun Card(title: String, hint: String, content: @Composable () -> Unit) {
    // Unlike EntryRow, a Card is not clickable itself; only its controls are.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(XSurface).padding(14.dp)) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(hint, color = XMuted, fontSize = 12.sp)
        Spacer(Modifier.size(10.dp))
        // Controls are laid out in a single row with 8dp gaps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { content() }
    }
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips get white bold text on the accent colour, and the others get muted text on
    // the elevated surface.
    Text(
        label,
        color = if (selected) Color.White else XMuted,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) XBlue else XSurfaceElevated)
            .tvFocusBorder(20).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
    )
}
