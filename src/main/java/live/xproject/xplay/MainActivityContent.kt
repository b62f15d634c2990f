/*
 * Builds the activity's whole Compose UI around a single NavController that starts at the intro
 * route. A one-time startup effect initialises the entitlement, trial and other singletons, then
 * may jump straight to the trial-ended notice. On Android 13 and later the notification permission
 * is requested once per composition. The device guard and catalog refresher sit outside the
 * NavHost, so they stay active whatever route is shown. Every route shares `nav`, and the intro
 * and paywall routes also share one coroutine scope.
 */
package live.xproject.xplay

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import live.xproject.xplay.core.ActivationGate
import live.xproject.xplay.core.Entitlement
import live.xproject.xplay.core.Overlay
import live.xproject.xplay.core.PlaybackFailureWatcher
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.core.ReminderScheduler
import live.xproject.xplay.core.Trial
import live.xproject.xplay.core.WebAuth
import live.xproject.xplay.ui.home.CatalogRefresher
import live.xproject.xplay.ui.home.DeviceGuardWatcher
import live.xproject.xplay.ui.home.HomeScreen
import live.xproject.xplay.ui.navigation.Routes
import live.xproject.xplay.ui.profiles.ProfilesScreen

/** The composable content of [MainActivity]. */
internal class MainActivityContent(private val activity: MainActivity) {
    /**
     * Recomposes as a whole, so the callbacks and the per-route objects below are rebuilt unless
     * held in `remember`.
     */
    @Composable
    operator fun invoke() {
        val nav = rememberNavController()
        // This scope belongs to this composable rather than to a single route, so coroutines the
        // intro or paywall start keep running after their route leaves, until the activity content
        // itself leaves composition.
        val trialScope = rememberCoroutineScope()
        // One-time startup initialisation for the activity.
        LaunchedEffect(Unit) {
            // Runs first and outside `runCatching`, so the trial check at the end always sees an
            // initialised `Entitlement`.
            Entitlement.init(activity)
            // The optional steps are guarded so a single failure can't take the
            // whole activity down.
            runCatching { PlaybackFailureWatcher.start() }
            runCatching { Overlay.init(activity); WebAuth.init(activity) }
            // These steps share one `runCatching`, so an exception in `Trial.init` skips the
            // activation gate and the reminder setup as well. If that happens, the trial check
            // below still reads whatever `Trial.expiresAt` holds.
            runCatching { Trial.init(activity); ActivationGate.init(activity); ReminderScheduler.init(activity); ReminderScheduler.rescanAll() }
            // A granted trial that has ended, unpaid, opens its notice.
            if (Trial.expiresAt in 1..System.currentTimeMillis() && !Entitlement.paid) nav.navigate(Routes.TRIAL_ENDED)
        }
        // Ask for notification permission (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ctx = LocalContext.current
            // The launcher has to be registered during composition, before any `launch`. Its
            // result callback is empty, so a refusal is simply ignored.
            val askNotify = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()) { }
            // Keyed on `Unit`, so the check and the request happen once each time this content
            // enters composition, not on every recomposition.
            LaunchedEffect(Unit) {
                if (ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                    askNotify.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        // Navigation callbacks for the device guard.
        val guardLogout = {
            nav.navigate("login") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
        }
        // Popping `home` inclusively before navigating to `home` replaces the existing home entry,
        // so `home` is not stacked twice. With `launchSingleTop`, a home already on top is reused.
        val guardLogin = {
            // Bump the refresh bus, then return to home.
            RefreshBus.bump()
            nav.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
        }
        // Placed outside the NavHost, so the guard watches on every route and drives navigation
        // only through the two callbacks above.
        DeviceGuardWatcher(onSignedOut = guardLogout, onForcedLogin = guardLogin)
        CatalogRefresher()

        // Every route cross-fades.
        NavHost(navController = nav, startDestination = Routes.INTRO,
            enterTransition = { fadeIn(tween(200)) },
            exitTransition = { fadeOut(tween(200)) },
            popEnterTransition = { fadeIn(tween(200)) },
            popExitTransition = { fadeOut(tween(200)) },
        ) {
            composable(Routes.INTRO) { IntroRouteContent(trialScope, nav) }
            // A new `PaywallComposable` is built on each recomposition and then invoked with the
            // route's animation scope and its back-stack entry.
            composable(Routes.PAYWALL) { PaywallComposable(trialScope, nav)(this, it) }
            composable(Routes.TRIAL_START) { TrialStartComposable(nav)(this, it) }
            composable(Routes.TRIAL_ENDED) { TrialEndedComposable(nav)(this, it) }
            composable(Routes.LOGIN) { LoginComposable(nav)(this, it) }

            // Entering a profile clears the stack, so back from home leaves the app and a switch of
            // profile does not stack a second home.
            composable(Routes.PROFILES) { ProfilesScreen(onEnter = {
                nav.navigate(Routes.HOME) { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true }
            }) }

            // Each callback pushes onto the stack, so back returns to home. Logout instead pops
            // the whole graph, so back from login exits the app.
            composable(Routes.HOME) { HomeScreen(
                onOpenPlayer = { nav.navigate(Routes.PLAYER) },
                onOpenVod = { nav.navigate(Routes.vodDetail(it)) },
                onOpenSeries = { nav.navigate(Routes.seriesDetail(it)) },
                onOpenCatchup = { streamId, channel -> nav.navigate(Routes.catchup(streamId, channel)) },
                onOpenMultiview = { nav.navigate(Routes.MULTIVIEW) },
                onOpenGuide = { nav.navigate(Routes.GUIDE) },
                onOpenRecordings = { nav.navigate(Routes.RECORDINGS) },
                onOpenDownloads = { nav.navigate(Routes.DOWNLOADS) },
                onOpenVpn = { nav.navigate(Routes.VPN) },
                onOpenAccounts = { nav.navigate(Routes.ACCOUNTS) },
                onOpenReminders = { nav.navigate(Routes.REMINDERS) },
                onOpenCategories = { nav.navigate(Routes.CATEGORIES) },
                onOpenSearch = { nav.navigate(Routes.SEARCH) },
                onOpenSports = { nav.navigate(Routes.SPORTS) },
                onSwitchProfile = { nav.navigate(Routes.PROFILES) },
                onLoggedOut = { nav.navigate(Routes.LOGIN) { popUpTo(nav.graph.id) { inclusive = true } } },
            ) }

            // `remember(it)` keys the destination object to this back-stack entry. Each visit gets
            // its own instance, and recomposition of the same entry keeps it.
            composable(Routes.PLAYER) { with(remember(it) { PlayerDestination(nav) }) { Content(it) } }
            composable(Routes.MULTIVIEW) { with(remember(it) { MultiviewDestination(nav) }) { Content(it) } }
            composable(Routes.RECORDINGS) { RecordingsRouteContent(nav) }
            composable(Routes.GUIDE) { with(remember(it) { EpgGuideDestination(nav) }) { Content(it) } }
            composable(Routes.CATEGORIES) { with(remember(it) { CategoriesDestination(nav) }) { Content(it) } }
            composable(Routes.SPORTS) { with(remember(it) { SportsDestination(nav) }) { Content(it) } }
            composable(Routes.VPN) { with(remember(it) { VpnDestination(nav) }) { Content(it) } }
            composable(Routes.REMINDERS) { with(remember(it) { RemindersDestination(nav) }) { Content(it) } }
            composable(Routes.DOWNLOADS) { with(remember(it) { DownloadsDestination(nav) }) { Content(it) } }
            composable(Routes.ACCOUNTS) { with(remember(it) { AccountsDestination(nav) }) { Content(it) } }
            composable(Routes.SEARCH) { with(remember(it) { SearchDestination(nav) }) { Content(it) } }

            // `streamId` is parsed as an Int and `channel` as a String from the path. The string
            // built by `Routes.catchup(streamId, channel)` must fit the `Routes.CATCHUP` pattern,
            // or the navigate call finds no destination.
            composable(
                route = Routes.CATCHUP,
                arguments = listOf(
                    navArgument("streamId") { type = NavType.IntType },
                    navArgument("channel") { type = NavType.StringType },
                )
            ) { remember(it) { CatchupComposable(nav) }(this, it) }

            // `vodId` is declared as an Int, so the value that `Routes.vodDetail(it)` puts in the
            // path must be numeric.
            composable(
                route = Routes.VOD_DETAIL,
                arguments = listOf(navArgument("vodId") { type = NavType.IntType })
            ) { remember(it) { VodDetailComposable(nav) }(this, it) }

            // As with VOD detail, `seriesId` is an Int argument filled by
            // `Routes.seriesDetail(it)`. The composable is remembered per back-stack entry.
            composable(
                route = Routes.SERIES_DETAIL,
                arguments = listOf(navArgument("seriesId") { type = NavType.IntType })
            ) { remember(it) { SeriesDetailComposable(nav) }(this, it) }
        }
    }
}
