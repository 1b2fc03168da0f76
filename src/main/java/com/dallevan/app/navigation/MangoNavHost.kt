package com.dallevan.app.navigation

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.audio.LocalUiSoundPlayer
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.profile.ActiveProfile
import com.dallevan.app.data.profile.needsProfilePicker
import com.dallevan.app.data.profile.visibleProfiles
import com.dallevan.app.ui.components.CardActionsMenuOverlay
import com.dallevan.app.ui.components.CardActionsMenuState
import com.dallevan.app.ui.components.LocalCardActionsMenu
import com.dallevan.app.ui.home.HomeViewModel
import com.dallevan.app.ui.plus.PlusNudgeHost
import com.dallevan.app.ui.settings.PendingSettingsTab
import com.dallevan.app.ui.update.UpdatePromptHost
import com.dallevan.app.ui.update.UpdateViewModel

// The top-level navigator. It owns the `NavController`, derives the small cross-screen
// facts screens need (is the player up; whether a profile is owed a pick), routes screen
// callbacks to the matching destination, and mounts the cross-screen modals.
/**
 * Tab-root routes that live in the bottom-bar dest tree.
 * Opening one of these pops back to the graph's start destination, saving and
 * restoring each tab's state, so tab hops don't pile up a long history.
 * Any other navigation (detail -> player etc.) stacks normally.
 */
private val TAB_ROOT_ROUTES = setOf(
    "home",
    "movies",
    "tv_shows",
    "anime",
    "search",
    "my_list",
    "settings",
)

@Composable
fun MangoNavHost() {
    // ── Infrastructure & Auth ──
    val context = LocalContext.current
    // Requires the application class to be DalleVanApplication; the cast fails otherwise.
    val container = remember { (context.applicationContext as DalleVanApplication).container }
    
    // Obtained outside the graph, so one instance is shared by every destination instead of one
    // per back-stack entry.
    val homeViewModel: HomeViewModel = viewModel()
    val updateViewModel: UpdateViewModel = viewModel()
    
    // Cross-screen coordinators
    val cardActionsMenuState = remember { CardActionsMenuState() }
    // Where to resume once a sign-in asked for mid-navigation completes.
    // The graph's routes share this same state.
    val signInReturnState = remember { mutableStateOf<SignInReturn?>(null) }
    var signInReturn by signInReturnState

    CompositionLocalProvider(
        LocalUiSoundPlayer provides container.uiSoundPlayer,
        LocalCardActionsMenu provides cardActionsMenuState,
    ) {
        Box(Modifier.fillMaxSize()) {
            val navController = rememberNavController()

            // Sends the user to sign in, remembering where to go afterwards;
            // a no-op while an auth screen is already showing.
            fun askToSignIn(target: String?) {
                // Skipping while an auth screen is up keeps the first recorded return target from
                // being overwritten by a second request.
                if (navController.currentDestination?.route?.startsWith("auth/") == true) return
                signInReturn = SignInReturn(target)
                navController.navigate("auth/start")
            }

            fun openRoute(route: String) {
                if (route in TAB_ROOT_ROUTES) {
                    // Re-selecting the current tab would otherwise pop and restore it, losing its
                    // live state.
                    if (navController.currentDestination?.route == route) return
                    navController.navigate(route) {
                        launchSingleTop = true
                        restoreState = true
                        // Pops to the start destination and saves each tab's stack, so switching
                        // tabs keeps at most one tab root above the start.
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    }
                } else {
                    navController.navigate(route)
                }
            }

            // Kids profiles can't reach settings; guests are asked to sign in
            // before routes that need an account.
            fun navigateTo(route: String) {
                // Kids profiles are blocked from both settings and the add-on installer, with no
                // prompt.
                if (ActiveProfile.kids.value && (route == "settings" || route == "settings/addons/add")) {
                    return
                }
                // "auth/start" itself goes through askToSignIn with no target, so that a return
                // point is still recorded.
                if (container.guestGate.isGuest.value && (routeNeedsAccount(route) || route == "auth/start")) {
                    askToSignIn(if (route == "auth/start") null else route)
                    return
                }
                openRoute(route)
            }

            fun navigateClearingBackStack(route: String) {
                navController.navigate(route) {
                    // Inclusive pop of the graph id empties the back stack, so Back from the new
                    // route exits the app.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }

            // Returns to the screen that asked for sign-in, or starts over at Home.
            fun finishSignIn() {
                val pending = signInReturn
                // Cleared before navigating so the guest-state collector below can't finish the
                // same sign-in twice.
                signInReturn = null
                // popBackStack returns false when "auth/start" is no longer on the stack, such as
                // after a cleared stack. In that case there is nothing to unwind to, so the flow
                // restarts at Home.
                if (pending != null && navController.popBackStack("auth/start", inclusive = true)) {
                    // A null target means sign-in was asked for directly, so the user stays on the
                    // screen that was under the auth flow.
                    pending.target?.let { openRoute(it) }
                } else {
                    navigateClearingBackStack("home")
                }
            }

            // Straight to the player when a stream was recorded for this title/episode,
            // otherwise to the sources picker; titles without a provider go Home.
            fun resolvePlayRoute(content: Content): String {
                // Every play route needs a provider id, so content without one can't be played.
                val providerId = content.providerId ?: return "home"
                val season = content.watchProgress?.seasonNumber
                val episode = content.watchProgress?.episodeNumber
                // Season and episode are null for titles without watch progress, so the lookup is
                // made per title in that case.
                val streamId = container.lastSourceRepository
                    .findLastStreamId(providerId, content.id, content.type, season, episode)
                return if (streamId != null) {
                    MangoRoutes.player(providerId, content.type, content.id, season, episode, streamId)
                } else {
                    MangoRoutes.sources(providerId, content.type, content.id, season, episode)
                }
            }

            val currentBackStackEntry by navController.currentBackStackEntryAsState()
            val currentRoute = currentBackStackEntry?.destination?.route
            // This must match the player route pattern exactly as registered in the graph.
            // Otherwise the player-only key handling and the hidden overlays stop applying.
            val inPlayer = currentRoute == "player/{providerId}/{type}/{id}/{season}/{episode}/{streamId}"
            val isProfiles = currentRoute == "profiles"

            // Route-level profile gate: while a profile pick is owed, force the
            // picker instead of falling through to Home, and complete back to Home
            // once it isn't. Guests are exempt.
            val profiles by container.profileRepository.state.collectAsStateWithLifecycle()
            val plan by container.plusRepository.status.collectAsStateWithLifecycle()
            val isGuest by container.guestGate.isGuest.collectAsStateWithLifecycle()
            // profiles.ready keeps the picker from being forced before profile state has loaded.
            val needsPick = !isGuest && profiles.ready &&
                    needsProfilePicker(
                        profiles.supported,
                        visibleProfiles(profiles.profiles, plan.active).size,
                        profiles.chosen,
                    )
            // Keyed on currentRoute as well, so the gate is re-checked after every navigation.
            // Clearing the whole graph means Back can't leave the picker, or return to it after a
            // pick.
            LaunchedEffect(needsPick, currentRoute) {
                when {
                    needsPick && currentRoute != "profiles" ->
                        navController.navigate("profiles") {
                            launchSingleTop = true
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                    !needsPick && currentRoute == "profiles" ->
                        navController.navigate("home") {
                            launchSingleTop = true
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                }
            }

            // Once a session is restored, resume where sign-in was asked for.
            LaunchedEffect(Unit) {
                container.guestGate.isGuest.collect { guest ->
                    if (!guest && signInReturn != null) finishSignIn()
                }
            }

            Box(
                Modifier
                    .fillMaxSize()
                    // The D-pad's navigation sound, outside the player.
                    .onPreviewKeyEvent(NavSoundKeyHandler(inPlayer, container))
                    // App-level D-pad and media keys while the player is up.
                    // Preview phase so the player's internal overlays can't
                    // intercept first.
                    .onPreviewKeyEvent { event ->
                        if (!inPlayer || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Read at key time rather than from composition, so play/pause sees the
                        // current isPlaying.
                        val state = container.playbackService.state.value
                        fun seek(ms: Long) {
                            // The offset is added to the current position and clamped to the media
                            // bounds. At 5 s, a rewind gives -5000 ms, which is clamped to 0. An
                            // unknown position counts as 0, and an unknown duration leaves no
                            // upper bound.
                            container.playbackService.seekTo(
                                (ms + (state.positionMs ?: 0L))
                                    .coerceIn(0L, state.durationMs ?: Long.MAX_VALUE),
                            )
                        }
                        // While the player's controls are shown, Left / Right move focus between them.
                        if (state.controlsShown && (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)) {
                            return@onPreviewKeyEvent false
                        }
                        when (event.key) {
                            Key.MediaPlayPause, Key.Spacebar ->
                                if (state.isPlaying) container.playbackService.pause()
                                else container.playbackService.play()
                            Key.MediaPlay -> container.playbackService.play()
                            Key.MediaPause -> container.playbackService.pause()
                            Key.DirectionLeft, Key.MediaRewind -> seek(-10_000L)
                            Key.DirectionRight, Key.MediaFastForward -> seek(10_000L)
                            else -> return@onPreviewKeyEvent false
                        }
                        // Returning true consumes the key before the focused player controls
                        // receive it.
                        true
                    },
            ) {
                // The update banner is a cross-screen focus modal, hidden during
                // playback. The navigation graph is its content.
                UpdatePromptHost(
                    viewModel = updateViewModel,
                    hidden = inPlayer,
                    content = {
                        MangoNavGraph(
                            navController = navController,
                            container = container,
                            homeViewModel = homeViewModel,
                            updateViewModel = updateViewModel,
                            navigateTo = ::navigateTo,
                            navigateClearingBackStack = ::navigateClearingBackStack,
                            resolvePlayRoute = ::resolvePlayRoute,
                            signInReturn = signInReturnState,
                        )
                    },
                )
            }

            // Back is not handled here in the player or on the profile picker. The picker must not
            // be left without a choice.
            val showBack = !inPlayer && !isProfiles
            BackHandler(enabled = showBack) {
                container.uiSoundPlayer.playBack()
                // popBackStack returns false when this is the only entry on the stack.
                val popped = navController.popBackStack()
                if (!popped) {
                    // Nothing behind this screen: close the app instead of
                    // bouncing to Home.
                    (context as? Activity)?.finish()
                }
            }

            val myList = container.myListRepository
            val cwSync = container.continueWatchingSyncRepository
            val gate = container.guestGate
            val feedbackRepo = container.feedbackRepository
            val plusRepo = container.plusRepository
            val savedReminders = container.pickedStateRepository

            // Card long-press actions menu overlay. Cross-screen modal: renders
            // in this host so its surfaces sit above every screen.
            CardActionsMenuOverlay(
                state = cardActionsMenuState,
                myList = myList,
                continueWatchingSync = cwSync,
                gate = gate,
                feedbackRepo = feedbackRepo,
                plusRepo = plusRepo,
                pickedReminders = savedReminders,
                onOpenRoute = ::navigateTo,
                resolvePlayRoute = ::resolvePlayRoute,
            )

            // Modal Plus upsell, kept away from the player, the profile picker
            // and the auth screens.
            val hidePlusNudge = inPlayer || isProfiles || currentRoute == "auth/gate" ||
                currentRoute?.startsWith("auth/") == true
            // PendingSettingsTab is set before navigating so Settings can open the Plus tab when
            // it appears.
            PlusNudgeHost(
                blocked = hidePlusNudge,
                onGo = {
                    // Land on Settings, then go straight into the Plus screen.
                    PendingSettingsTab.openPlus()
                    navigateTo("settings")
                },
            )
        }
    }
}
