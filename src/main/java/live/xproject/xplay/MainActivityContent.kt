package live.xproject.xplay

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import live.xproject.xplay.core.RefreshBus
import live.xproject.xplay.ui.home.CatalogRefresher
import live.xproject.xplay.ui.home.DeviceGuardWatcher

/** The composable content of [MainActivity]. */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val nav = rememberNavController()
        // Tied to this composition, so a pending test-drive launch is cancelled if the content
        // leaves composition.
        val trialScope = rememberCoroutineScope()
        // One-time startup initialisation for the activity.
        LaunchedEffect(Unit) {
            // Not wrapped in runCatching, so a failure here ends the effect before any of the
            // guarded steps below run.
            Entitlement.init(activity)
            // The optional steps are guarded so a single failure can't take the
            // whole activity down.
            runCatching { PlaybackFailureWatcher.start() }
            // Both calls share one runCatching, so a failure in Overlay.init also skips
            // WebAuth.init.
            runCatching { Overlay.init(activity); WebAuth.init(activity) }
            // One guard covers the whole chain, so the first call that throws skips every call
            // after it, including rescanAll.
            runCatching { Trial.init(activity); ActivationGate.init(activity); ReminderScheduler.init(activity); ReminderScheduler.rescanAll() }
        }
        // Ask for notification permission (Android 13+).
        if (Build.VERSION.SDK_INT >= 33) {
            val ctx = LocalContext.current
            val askNotify = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()) { }
            // The result callback is empty, so a denial is ignored and not asked again in this
            // composition.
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
        // Popping home inclusively and then navigating to it replaces home with a fresh entry
        // instead of stacking a second one.
        val guardLogin = {
            // Bump the refresh bus, then return to home.
            RefreshBus.bump()
            nav.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
        }
        // Composed outside the NavHost so it stays active whatever destination is showing.
        DeviceGuardWatcher(onLogout = guardLogout, onLogin = guardLogin)
        CatalogRefresher()

        NavHost(navController = nav, startDestination = "intro") {
            composable("intro") { IntroScreen(
                onBuy = { url ->
                    // Without a checkout URL go to the trial screen instead.
                    if (url.isNullOrBlank()) nav.navigate("trial_start")
                    else nav.navigate("paywall")
                },
                onHaveCode = {
                    nav.navigate("trial_start") { launchSingleTop = true } },
                onTestDrive = {
                    // Seed a test-drive trial and go straight into the app.
                    trialScope.launch {
                        // Navigation waits for the seed to finish; if the scope is cancelled
                        // first, the app stays on intro.
                        Trial.seedTestDrive(activity)
                        nav.navigate("home") { launchSingleTop = true }
                    }
                }) }

            // Popping intro inclusively means back from home can't return to intro or this
            // paywall.
            composable("paywall") { PaywallScreen(
                onBack = { nav.popBackStack() },
                // Purchase confirmed: go straight into the app.
                onSubscribed = {
                    nav.navigate("home") { popUpTo("intro") { inclusive = true }; launchSingleTop = true }
                }) }

            composable("trial_start") { TrialStartScreen(onActivated = {
                nav.navigate("home") { popUpTo("trial_start") { inclusive = true }; launchSingleTop = true }
            }) }

            composable("trial_ended") { TrialEndedScreen(onContinue = {
                nav.navigate("home") { popUpTo("trial_ended") { inclusive = true }; launchSingleTop = true }
            }) }

            // Login is removed on success, so back from profiles can't reopen it.
            composable("login") { LoginScreen(onLoggedIn = {
                nav.navigate("profiles") { popUpTo("login") { inclusive = true } }
            }) }

            composable("profiles") { ProfilesScreen(
                onContinue = { nav.navigate("home") {
                    popUpTo("login") { inclusive = true }; launchSingleTop = true } },
                onAddAccount = { nav.navigate("login") { launchSingleTop = true } }
            ) }

            composable("home") { HomeScreen(onPlay = {
                nav.navigate("player") { launchSingleTop = true } }) }

            // Back is ignored while Parental reports a lock, which keeps the user on the player.
            composable("player") { PlayerScreen(onBack = {
                if (Parental.isLocked()) return@PlayerScreen
                nav.popBackStack() }) }

            // Pops down to home but keeps it, so exit always lands on the existing home entry.
            composable("multiview") { MultiViewScreen(
                onAdd = { nav.navigate("home") { launchSingleTop = true } },
                onExit = { nav.popBackStack("home", false) }) }

            composable("recordings") { RecordingsScreen(onBack = { nav.popBackStack() }) }
            composable("guide") { GuideScreen() }

            composable("categories") { CategoriesScreen() }

            composable("sports") { SportsScreen() }

            composable("vpn") { VpnScreen() }

            composable("reminders") { RemindersScreen(onBack = { nav.popBackStack() }) }

            composable("downloads") { DownloadsScreen() }

            composable("accounts") { AccountsScreen() }

            composable("search") { SearchScreen() }

            // Both parts are path segments, so a channel containing "/" won't match unless
            // encoded; a matching route looks like "catchup/42/News".
            composable(
                route = "catchup/{streamId}/{channel}",
                arguments = listOf(
                    navArgument("streamId") { type = NavType.IntType },
                    navArgument("channel") { type = NavType.StringType },
                )
            ) { CatchupScreen(onOpen = { nav.navigate("player") { launchSingleTop = true } }) }

            // If there is nothing to pop, back falls through to home instead of leaving the screen
            // stuck.
            composable(
                route = "vod_detail/{vodId}",
                arguments = listOf(navArgument("vodId") { type = NavType.IntType })
            ) { VodDetailScreen(onPlay = { nav.navigate("player") { launchSingleTop = true } }, onBack = { if (!nav.popBackStack()) nav.navigate("home") }) }

            composable(
                route = "series_detail/{seriesId}",
                arguments = listOf(navArgument("seriesId") { type = NavType.IntType })
            ) { SeriesDetailScreen(onPlay = { nav.navigate("player") { launchSingleTop = true } }, onBack = { if (!nav.popBackStack()) nav.navigate("home") }) }
        }
    }
}
