/*
 * Writes the profile to the store through upsert, suspending until it returns.
 */
package live.xproject.xplay.ui.profiles

import live.xproject.xplay.data.prefs.Profile
import live.xproject.xplay.data.prefs.ProfileStore

internal suspend fun upsertProfile(store: ProfileStore, profile: Profile) { store.upsert(profile) }
