/*
 * Removes the profile from the store by its id, suspending until done.
 */
package live.xproject.xplay.ui.profiles

import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun deleteProfile(store: ProfileStore, profile: Profile) { store.delete(profile.id) }
