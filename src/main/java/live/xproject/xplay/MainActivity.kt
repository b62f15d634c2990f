package live.xproject.xplay

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import live.xproject.xplay.core.BrandCache
import live.xproject.xplay.core.LocaleManager
import live.xproject.xplay.ui.player.PlayerKeys
import live.xproject.xplay.ui.theme.XPlayTheme

class MainActivity : ComponentActivity() {

    /**
     * The locale wrap must go in before super so every resource lookup, including the first
     * layout, uses the wrapped context; doing it in onCreate would be too late.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    // Remote keys handled for the player; anything not handled falls back to the default.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Number keys 0–9 → channel number entry.
        val onDigit = PlayerKeys.onDigit
        // Digits are taken only while a digit handler is registered. KEYCODE_0..KEYCODE_9 are
        // consecutive, so KEYCODE_7 - KEYCODE_0 gives 7.
        if (onDigit != null && keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            onDigit(keyCode - KeyEvent.KEYCODE_0)
            return true
        }
        // Channel up/down keys.
        if (PlayerKeys.onChannel != null && keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { PlayerKeys.onChannel?.invoke(1); return true }
        // Channel keys are handled whenever a channel handler exists, even when not watching;
        // without one they fall through to the default.
        if (PlayerKeys.onChannel != null && keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { PlayerKeys.onChannel?.invoke(-1); return true }
        // Outside the player every remaining key keeps its default behaviour, so D-pad keys still
        // work in normal screens.
        if (!PlayerKeys.watching) return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            // Live: ↑/↓ change channel, ←/→ volume. Otherwise: ↑/↓ volume, ←/→ seek.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (PlayerKeys.isLive) PlayerKeys.onChannel?.invoke(1)
                else PlayerKeys.onVolume?.invoke(1)
                // While watching, the key is consumed even if the matching handler is null.
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (PlayerKeys.isLive) PlayerKeys.onChannel?.invoke(-1)
                else PlayerKeys.onVolume?.invoke(-1)
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (PlayerKeys.isLive) PlayerKeys.onVolume?.invoke(-1)
                else PlayerKeys.onSeek?.invoke(-1)
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (PlayerKeys.isLive) PlayerKeys.onVolume?.invoke(1)
                else PlayerKeys.onSeek?.invoke(1)
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Centre and Enter are always consumed while watching; they never reach the
                // default handler.
                PlayerKeys.onShowControls?.invoke(); true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The cached brand is applied before setContent so the first frame already uses it;
        // startupTask may replace it later.
        BrandCache.apply(this)
        setContent { XPlayTheme {
            // This scope lives as long as the activity content, so the intro route's
            // restore-and-navigate coroutine is not cancelled when the intro composable leaves.
            val scope = rememberCoroutineScope()
            val nav = rememberNavController()
            // Refresh server config and apply the stored accent.
            LaunchedEffect(Unit) { startupTask() }
            // Notification permission request.
            val ctx = LocalContext.current
            // The permission result is ignored; the request is only about prompting the user.
            val notifPerm = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { }
            // Runs each time the content is first composed, including after the activity is
            // recreated, but only prompts while the permission is still missing.
            LaunchedEffect(Unit) { ctx.notificationPermissionTask(notifPerm) }
            // Every route cross-fades.
            NavHost(navController = nav, startDestination = "intro",
                enterTransition = { fadeIn(tween(200)) },
                exitTransition = { fadeOut(tween(200)) },
                popEnterTransition = { fadeIn(tween(200)) },
                popExitTransition = { fadeOut(tween(200)) },
            ) {
                // "intro" is the start destination, so popUpTo(startDestinationId) inclusive
                // elsewhere clears the whole stack and Back from home leaves the app.
                composable("intro") { IntroRouteContent(scope, nav) }
                composable("login") {
                    LoginScreen(onLoggedIn = {
                        nav.navigate("home") { popUpTo(nav.graph.startDestinationId) { inclusive = true } }
                    })
                }
                composable("home") {
                    HomeScreen(
                        onOpenSearch = { nav.navigate("search") },
                        onOpenDownloads = { nav.navigate("downloads") { launchSingleTop = true } },
                        onOpenSettings = { nav.navigate("settings/playback") },
                        onOpenFeatures = { nav.navigate(FeaturesRoute) { launchSingleTop = true } },
                        onOpenAbout = { nav.navigate(AboutRoute) { launchSingleTop = true } },
                        onPlay = { nav.navigate("player") },
                        onOpenMovie = { nav.navigate("vod/$it") { launchSingleTop = true } },
                        onLoggedIn = {
                            nav.navigate("home") { popUpTo(nav.graph.startDestinationId) { inclusive = true } }
                        },
                        onOpenSsr = { baseUrl, user, pass ->
                            val encodeOptional: (String) -> String = { value ->
                                java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")
                            }
                            nav.navigate(
                                "ssr?base=${encodeOptional(baseUrl)}&user=${encodeOptional(user)}&pass=${encodeOptional(pass)}"
                            ) { launchSingleTop = true }
                        },
                        onOpenRecordings = { nav.navigate("recordings") },
                        onOpenPortal = { nav.navigate(PortalRoute) },
                    )
                }
                // All three values arrive URL-encoded with spaces as %20 rather than "+", e.g. "a
                // b&c" becomes "a%20b%26c" and decodes back here. An absent argument stays null.
                // base, user and pass are passed on as deviceId, deviceKey and userKey.
                composable("ssr?base={base}&user={user}&pass={pass}") { entry ->
                    val decodeOptional: (String?) -> String? = { value ->
                        value?.let { java.net.URLDecoder.decode(it, "UTF-8") }
                    }
                    SsrFlowScreen(
                        deviceId = decodeOptional(entry.arguments?.getString("base")),
                        deviceKey = decodeOptional(entry.arguments?.getString("user")),
                        userKey = decodeOptional(entry.arguments?.getString("pass")),
                        onDone = {
                            nav.navigate("home") {
                                // Clearing the stack means Back from home cannot return into this
                                // flow.
                                popUpTo(nav.graph.startDestinationId) { inclusive = true }
                            }
                        },
                    )
                }
                composable("profiles") {
                    ProfilesScreen(onLoggedIn = {
                        nav.navigate("home") { popUpTo(nav.graph.startDestinationId) { inclusive = true } }
                    })
                }
                // Background download management (open download screen).
                composable("downloads") {
                    DownloadsScreen(onBack = { nav.popBackStack() }, onPlay = { item ->
                        nav.navigate("player?offlineUrl=${item.streamUrl}&realCh=${item.streamId}")
                    })
                }
                composable("recordings") { RecordingsRouteContent(nav) }
                composable("search") { SearchScreen(
                    onBack = { nav.popBackStack() },
                    onPlay = { nav.navigate("player") },
                    onOpenMovie = { nav.navigate("vod/$it") { launchSingleTop = true } },
                ) }
                // A missing streamId renders nothing rather than a screen with an empty id.
                composable("vod/{streamId}") { entry ->
                    val sid = entry.arguments?.getString("streamId") ?: return@composable
                    MovieDetailScreen(streamId = sid,
                        onBack = { nav.popBackStack() },
                        onPlay = { nav.navigate("player") },
                        onOpenMovie = { nav.navigate("vod/$it") { launchSingleTop = true } },
                        onOpenSeries = { nav.navigate("series/$it") { launchSingleTop = true } },
                        // dismiss this detail and show the title on home (series/movie — same VOD).
                        onShowOnHome = {
                            nav.popBackStack()
                            nav.navigate("home") { launchSingleTop = true }
                        },
                        onSearchCast = { q ->
                            nav.navigate("search?q=${java.net.URLEncoder.encode(q, "UTF-8")}") { launchSingleTop = true }
                        })
                }
                composable("series/{streamId}") { entry ->
                    val sid = entry.arguments?.getString("streamId") ?: return@composable
                    SeriesDetailScreen(streamId = sid, onBack = { nav.popBackStack() },
                        onOpenMovie = { nav.navigate("vod/$it") { launchSingleTop = true } },
                        onOpenSeries = { nav.navigate("series/$it") { launchSingleTop = true } },
                        onPlay = { nav.navigate("player?offlineUrl=$it") },
                        onShowOnHome = {
                            nav.popBackStack()
                            nav.navigate("home") { launchSingleTop = true }
                        },
                        onSearchCast = { q ->
                            nav.navigate("search?q=${java.net.URLEncoder.encode(q, "UTF-8")}") { launchSingleTop = true }
                        })
                }
                // Every argument is optional, so a plain "player" navigation gets offlineUrl null,
                // realCh -1 and vodId null. -1 is the "no channel" value passed to PlayerScreen.
                composable("player?offlineUrl={offlineUrl}&realCh={realCh}&vodId={vodId}",
                    arguments = listOf(
                        navArgument("offlineUrl") { nullable = true; defaultValue = null },
                        navArgument("realCh") { type = NavType.IntType; defaultValue = -1 },
                        navArgument("vodId") { nullable = true; defaultValue = null },
                    )
                ) { backStackEntry ->
                    val offline = backStackEntry.arguments?.getString("offlineUrl")
                    // Keyed on the back stack entry, so each player entry gets its own flag, and
                    // it survives recomposition.
                    val surfaceReleased = remember(backStackEntry) { mutableStateOf(false) }
                    // When a recording is lost, the stack is popped back to home, which stays on
                    // the stack, rather than back by one step.
                    PlayerScreen(offlineUrl = offline,
                        surfaceReleased = surfaceReleased,
                        realChannelId = backStackEntry.arguments?.getInt("realCh") ?: -1,
                        vodId = backStackEntry.arguments?.getString("vodId"),
                        onEpisodePicker = { nav.navigate("series/$it") { launchSingleTop = true } },
                        // Show the message and return home.
                        onRecordingLost = { msg ->
                            SnackbarBus.show(msg)
                            nav.popBackStack("home", inclusive = false)
                        },
                        onBack = { nav.popBackStack() })
                }
                // "playback" is the default for both the nav argument and a null read; home opens
                // "settings/playback" explicitly.
                composable("settings/{section}", arguments = listOf(navArgument("section") { defaultValue = "playback" })) { entry ->
                    val section = entry.arguments?.getString("section") ?: "playback"
                    SettingsScreen(
                        initialSection = section,
                        onBack = { nav.popBackStack() },
                        onEditLabels = { nav.navigate(CustomLabelsRoute) { launchSingleTop = true } },
                        onEditPlaybackOptions = { nav.navigate(PlaybackOptionsRoute) { launchSingleTop = true } },
                    )
                }
                composable(FeaturesRoute) {
                    FeaturesScreen(
                        onBack = { nav.popBackStack() },
                        onEdit = { nav.navigate(CustomLabelsRoute) { launchSingleTop = true } },
                    )
                }
                composable(CustomLabelsRoute) {
                    CustomLabelsScreen(onBack = { nav.popBackStack() })
                }
                composable(PlaybackOptionsRoute) {
                    PlaybackOptionsScreen(onBack = { nav.popBackStack() })
                }
                composable(AboutRoute) {
                    AboutScreen(onBack = { nav.popBackStack() })
                }
                composable(PortalRoute) {
                    PortalScreen(onBack = { nav.popBackStack() })
                }
            }
        } }
    }
}
