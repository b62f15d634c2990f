/*
 * Packages the profiles screen's states, coroutine scope, store and callbacks into a function
 * object that fills a lazy grid. Invoking it with the grid's scope passes everything to
 * profilesGridContent and returns its result.
 */
package live.xproject.xplay.ui.profiles

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import live.xproject.xplay.data.prefs.ProfileStore

class ProfilesGridContent(
    private val profilesState: State<*>,
    private val masterPinEnabledState: State<*>,
    private val masterPinState: State<*>,
    private val scope: CoroutineScope,
    private val store: ProfileStore,
    private val onEnter: () -> Any?,
    private val editingState: MutableState<*>,
    private val editPinTargetState: MutableState<*>,
    private val pinTargetState: MutableState<*>
) : (Any?) -> Any? {
    override fun invoke(gridScope: Any?): Any? {
        // The argument is typed Any? and cast to LazyGridScope, so null or any other type throws
        // ClassCastException here.
        return profilesGridContent(
            profilesState,
            masterPinEnabledState,
            masterPinState,
            scope,
            store,
            onEnter,
            editingState,
            editPinTargetState,
            pinTargetState,
            gridScope as LazyGridScope
        )
    }
}
