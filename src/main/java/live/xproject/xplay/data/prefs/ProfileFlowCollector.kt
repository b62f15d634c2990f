/*
 * Forwards each Preferences snapshot's profiles entry, decoded by the store, to a list collector.
 */
package live.xproject.xplay.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileFlowCollector(
    private val collector: FlowCollector<List<Any?>>,
    private val store: ProfileStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key passes null to decode.
        collector.emit(value[ProfileStore.Keys.PROFILES].let { store.decode(it) })
    }
}
