/*
 * Holds the app's shared repository, stores and config client as lateinit properties that only
 * init can set. Reading any of them before init throws. Because init builds each one from the
 * application context, every caller shares one instance per property.
 */
package live.xproject.xplay.core

import android.content.Context
import live.xproject.xplay.R
import live.xproject.xplay.data.prefs.AccountsStore
import live.xproject.xplay.data.prefs.AppPrefs
import live.xproject.xplay.data.prefs.CategoryPrefs
import live.xproject.xplay.data.prefs.LibraryStore
import live.xproject.xplay.data.prefs.ProfileStore
import live.xproject.xplay.data.prefs.RecentChannels
import live.xproject.xplay.data.prefs.ReminderStore
import live.xproject.xplay.data.prefs.SessionStore
import live.xproject.xplay.data.repository.XtreamRepository

/** The app's shared singletons, created once by [init] from XPlayApp. */
object ServiceLocator {
    lateinit var app: Context; private set
    lateinit var xtream: XtreamRepository; private set
    lateinit var appPrefs: AppPrefs; private set
    lateinit var library: LibraryStore; private set
    lateinit var profiles: ProfileStore; private set
    lateinit var categoryPrefs: CategoryPrefs; private set
    lateinit var recent: RecentChannels; private set
    lateinit var reminders: ReminderStore; private set
    lateinit var accounts: AccountsStore; private set
    lateinit var config: RemoteConfigService; private set

    /** The reminders' store, under the name the guide uses. */
    val store: ReminderStore get() = reminders

    fun init(context: Context) {
        val ctx = context.applicationContext
        // A second call with the same application context keeps the existing objects. A different
        // context builds all of them again.
        if (this::app.isInitialized && app === ctx) return
        app = ctx
        // This is set before any store or service is made, so later Maker calls go to the address
        // from resources rather than the built-in default.
        Maker.baseUrl = ctx.getString(R.string.maker_base_url)
        xtream = XtreamRepository(SessionStore(ctx))
        appPrefs = AppPrefs(ctx)
        library = LibraryStore(ctx)
        profiles = ProfileStore(ctx)
        categoryPrefs = CategoryPrefs(ctx)
        recent = RecentChannels(ctx)
        reminders = ReminderStore(ctx)
        accounts = AccountsStore(ctx)
        config = RemoteConfigService()
    }
}
