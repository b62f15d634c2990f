/*
 * Shows the sign-in form, whose portal, username and password fields mirror LoginViewModel's state
 * and send every edit back to it. Connect and Activate both call into the view model and are both
 * disabled while its loading flag is set, so only one sign-in runs at a time. The activation code
 * is kept only in this composable's remembered state, not in the view model. When the view model
 * reports a saved, signed-in line, the connected flag flips to true and the screen hands control
 * on through onConnected.
 */
package live.xproject.xplay.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import live.xproject.xplay.R
import live.xproject.xplay.ui.components.XPlayLogo
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted

/** Sign-in: portal URL, username and password, or an activation code; [onConnected] runs once signed in. */
@Composable
fun LoginScreen(onConnected: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the typed
    // fields and any running sign-in outlive recomposition.
    val vm: LoginViewModel = viewModel()
    // The state holder itself is kept as well as its value, because the error text below is given
    // the holder rather than a snapshot.
    val state = vm.state.collectAsState()
    val s = state.value
    // Kept as a MutableState object rather than a delegated var, because the object itself is
    // handed to the visibility icon.
    val passwordVisible = remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }

    // Keyed on connected, so it runs when the flag changes and calls onConnected only when the new
    // value is true. Recomposing while the flag is still true does not call onConnected again.
    LaunchedEffect(s.connected) { if (s.connected) onConnected() }

    Box(Modifier.fillMaxSize().background(XBg).statusBarsPadding(), contentAlignment = Alignment.TopCenter) {
        // The 420dp cap keeps the form narrow on wide screens and TVs. The vertical scroll keeps
        // the lower fields reachable on short screens or when the keyboard is open.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            XPlayLogo(height = 48.dp, fontSize = 28.sp)
            Text(stringResource(R.string.login_title), color = Color.White, fontSize = 20.sp)
            OutlinedTextField(
                value = s.portal, onValueChange = vm::onPortal, singleLine = true,
                label = { Text(stringResource(R.string.login_portal)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = s.username, onValueChange = vm::onUsername, singleLine = true,
                label = { Text(stringResource(R.string.login_username)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The password is masked unless passwordVisible is true, and the trailing icon toggles
            // that flag.
            OutlinedTextField(
                value = s.password, onValueChange = vm::onPassword, singleLine = true,
                label = { Text(stringResource(R.string.login_password)) },
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        PasswordVisibilityIcon(passwordVisible)()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabled while loading, so a second press cannot start a second login. The focus
            // border radius of 12 matches the 12dp corner shape.
            Button(
                onClick = vm::connect, enabled = !s.loading,
                colors = ButtonDefaults.buttonColors(containerColor = XBlue),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(50.dp).tvFocusBorder(12),
            ) {
                // While loading, the spinner takes the label's place, so the button keeps its 50dp
                // height.
                if (s.loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(stringResource(R.string.login_connect), color = Color.White)
            }
            // The block is shown only while the state carries an error; editing any field clears
            // the error and hides it again.
            AnimatedVisibility(visible = s.error != null) { ErrorText(state)(this) }

            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.login_or_code), color = XMuted, fontSize = 13.sp)
            // The code is held here rather than in the view model, and it goes to the view model
            // only when Activate is pressed.
            OutlinedTextField(
                value = code, onValueChange = { code = it }, singleLine = true,
                label = { Text(stringResource(R.string.login_code)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // remember(vm) keeps one function instance for as long as the same view model is in
            // use, so the click lambda does not get a new reference on each recomposition.
            val onCode: (String) -> Unit = remember(vm) { OnCodeReference(vm) }
            // Shares the loading flag with Connect, so a sign-in started by either button blocks
            // both.
            OutlinedButton(
                onClick = { onCode(code) }, enabled = !s.loading,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().tvFocusBorder(12),
            ) { Text(stringResource(R.string.login_activate), color = Color.White) }
        }
    }
}
