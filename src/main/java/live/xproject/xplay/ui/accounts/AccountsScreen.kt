/*
 * Lists the saved lines from the accounts store. Tapping a row signs in again with its stored
 * portal, username and password and calls onGoHome on success. The remove button deletes a line by
 * its key. Login and removal run in this screen's coroutine scope. A failed login's message stays
 * in local state above the list until the next tap.
 */
package live.xproject.xplay.ui.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/** The lines saved on this device: tap one to switch to it, remove one, or add another. */
@Composable
fun AccountsScreen(onBack: () -> Unit, onGoHome: () -> Unit, onAddAccount: () -> Unit) {
    // Starts as an empty list until the store emits, so the empty message can show briefly on the
    // first frame.
    val accounts by ServiceLocator.accounts.accounts.collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    // Held with remember, so it is lost when the screen leaves composition.
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.tvFocusBorder(24)) { AccountsBackIcon() }
            Text(stringResource(R.string.accounts_title), color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onAddAccount, modifier = Modifier.tvFocusBorder(24)) { AccountsAddIcon() }
        }
        // A failure whose exception has no message sets error to null, so nothing is shown for it.
        error?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        // The empty message is drawn above the LazyColumn, which then has no rows.
        if (accounts.isEmpty()) {
            Text(stringResource(R.string.accounts_empty), color = XMuted, fontSize = 14.sp, modifier = Modifier.padding(20.dp))
        }
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // Rows are keyed by SavedAccount.key, the portal without trailing slashes joined to
            // the username. This keeps each row tied to its line when another line is removed.
            items(accounts, key = { it.key }) { acc ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(14.dp))
                        .background(XSurface).tvFocusBorder(14)
                        .clickable {
                            // Clearing first hides the message of an earlier failure while the new
                            // attempt runs.
                            error = null
                            // The scope belongs to this composition, so leaving the screen cancels
                            // a login still running and neither callback fires.
                            scope.launch {
                                // login returns a Result. On success onGoHome runs from the
                                // coroutine, and on failure only the exception's message reaches
                                // the user.
                                ServiceLocator.xtream.login(acc.portal, acc.username, acc.password)
                                    .onSuccess { onGoHome() }
                                    .onFailure { error = it.message }
                            }
                        }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(acc.username, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(acc.portal, color = XMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Removal is immediate, with no confirmation. The row disappears when the
                    // accounts Flow emits the new list.
                    IconButton(
                        onClick = { scope.launch { ServiceLocator.accounts.remove(acc.key) } },
                        modifier = Modifier.tvFocusBorder(20),
                    ) { AccountsRemoveIcon() }
                }
            }
        }
    }
}
