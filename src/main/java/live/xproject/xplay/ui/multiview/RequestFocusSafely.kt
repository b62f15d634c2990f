package live.xproject.xplay.ui.multiview

import androidx.compose.ui.focus.FocusRequester

// Requests focus and swallows any failure from the request.
internal fun requestFocusSafely(requester: FocusRequester) {
    // requestFocus throws when the requester is not attached to any focusable node.
    runCatching { requester.requestFocus() }
}
