/*
 * Holds the sign-in form in a single state flow that the screen observes, and turns user actions
 * into a signed-in, saved line. Both entry points, typed credentials and an activation code, end
 * in the same private sign-in step. That step calls the line's login, saves the account and sets
 * connected on success, or maps the failure to a message. Every failure path goes through fail,
 * which also clears loading so the buttons work again.
 */
package live.xproject.xplay.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.core.Activation
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.prefs.SavedAccount
import live.xproject.xplay.data.repository.LineRefused
import live.xproject.xplay.data.repository.ServerUnreachable

/** What the sign-in screen shows; [connected] turns true once a line is signed in and saved. */
data class LoginState(
    val portal: String = "",
    val username: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val connected: Boolean = false,
)

/** Signs in with portal, username and password, or with an activation code. */
class LoginViewModel : ViewModel() {
    /**
     * Only this class writes the flow; the public property exposes the same flow typed as
     * read-only.
     */
    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state

    /**
     * Each edit clears any error, so a stale message disappears as soon as the user types.
     */
    fun onPortal(v: String) = _state.update { it.copy(portal = v, error = null) }
    fun onUsername(v: String) = _state.update { it.copy(username = v, error = null) }
    fun onPassword(v: String) = _state.update { it.copy(password = v, error = null) }

    fun connect() {
        val s = _state.value
        // All three fields must be non-blank. Portal and username are trimmed, but the password is
        // passed exactly as typed, so spaces in it are kept.
        if (s.portal.isBlank() || s.username.isBlank() || s.password.isBlank()) return fail(text(R.string.login_empty_field))
        signIn(s.portal.trim(), s.username.trim(), s.password)
    }

    /** Redeems [code] with the maker's activation service; an accepted code signs in with the line it gives. */
    fun onCode(code: String) {
        // A blank code fails at once, without any network call.
        if (code.isBlank()) return fail(text(R.string.login_empty_field))
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // runCatching turns any exception thrown by redeem into null, so every such failure is
            // shown as the server being unreachable.
            val answer = runCatching { Activation.redeem(code) }.getOrNull()
            when {
                answer == null -> fail(text(R.string.login_server_unreachable))
                // A refusal shows the activation service's own message text.
                !answer.ok -> fail(answer.message)
                else -> signIn(answer.portal, answer.username, answer.password)
            }
        }
    }

    private fun signIn(portal: String, user: String, pass: String) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Login returns a Result. On success, the account is saved before connected is set, so
            // the saved entry exists by the time the screen moves on.
            ServiceLocator.xtream.login(portal, user, pass)
                .onSuccess {
                    ServiceLocator.accounts.upsert(SavedAccount(portal, user, pass))
                    _state.update { it.copy(loading = false, connected = true) }
                }
                .onFailure { e ->
                    fail(when (e) {
                        is ServerUnreachable -> text(R.string.login_server_unreachable)
                        is LineRefused -> e.message ?: ""
                        else -> text(R.string.login_invalid_credentials)
                    })
                }
        }
    }

    /**
     * Clearing loading here re-enables both buttons after any failure.
     */
    private fun fail(message: String) = _state.update { it.copy(loading = false, error = message) }

    /**
     * Strings are resolved through the application context held by ServiceLocator, so the view
     * model keeps no reference to an Activity.
     */
    private fun text(res: Int) = ServiceLocator.app.getString(res)
}
