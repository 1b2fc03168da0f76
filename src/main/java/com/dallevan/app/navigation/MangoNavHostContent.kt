/*
 * Builds the app's navigation graph, mapping each route string to the composable that draws it.
 * Calling the instance composes a NavHost around the given controller, and each destination's
 * block hands that screen the collaborators it needs. One container, one pair of view models and
 * one mutable SignInReturn holder are shared by all the destinations that take them. So a value
 * written into signInReturn by one screen can be seen by another. The auth gate, auth method and
 * player destinations are the only ones that never receive the holder.
 */
package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.dallevan.app.AppContainer
import com.dallevan.app.ui.auth.AuthMethodScreen
import com.dallevan.app.ui.browse.BrowseAction
import com.dallevan.app.ui.browse.MoviesScreen
import com.dallevan.app.ui.home.HomeViewModel
import com.dallevan.app.ui.update.UpdateViewModel

/**
 * Navigation graph of the app; every session starts at the auth gate.
 */
internal class MangoNavHostContent(
    private val navController: NavHostController,
    private val container: AppContainer,
    private val homeViewModel: HomeViewModel,
    private val updateViewModel: UpdateViewModel,
    private val signInReturn: MutableState<SignInReturn?>,
) {
    /**
     * Declared as the invoke operator, so the owner composes the graph by calling the instance
     * like a function; it must run inside a composition.
     */
    @Composable
    operator fun invoke() {
        // Because startDestination is the literal "auth/gate", the first composition always shows
        // the gate, whatever route the caller wants next.
        NavHost(
            navController = navController,
            startDestination = "auth/gate",
        ) {
            composable("auth/gate") {
                AuthGateRoute(navController = navController)
            }

            composable("auth/start") {
                AuthStartRoute(
                    backStackEntry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            composable("auth/method/{intent}") { entry ->
                val intent = entry.arguments?.getString("intent") ?: "login"
                AuthMethodScreen(
                    intent = intent,
                    onScanQr = remember(navController, intent) { { navController.navigate(MangoRoutes.authQr(intent)) } },
                    onUseRemote = remember(navController, intent) { { navController.navigate(MangoRoutes.authPassword(intent)) } },
                )
            }

            // This pattern declares an intent placeholder, but the back stack entry is not passed
            // here, so AuthQrRoute gets only the controller and the shared holder.
            composable("auth/qr/{intent}") {
                AuthQrRoute(
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            composable("auth/password/{intent}") {
                AuthPasswordRoute(
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            // Home and profiles receive the same homeViewModel instance from the constructor, so
            // state held in it is shared by both screens.
            composable("home") {
                HomeRoute(
                    container = container,
                    navController = navController,
                    homeViewModel = homeViewModel,
                    signInReturn = signInReturn,
                )
            }

            composable("profiles") {
                ProfilesRoute(
                    homeViewModel = homeViewModel,
                    navController = navController,
                    container = container,
                    signInReturn = signInReturn,
                )
            }

            composable("settings") {
                SettingsRoute(
                    container = container,
                    navController = navController,
                    updateViewModel = updateViewModel,
                    signInReturn = signInReturn,
                )
            }

            // Movies is the only browse destination wired inline. Its row actions go straight to
            // handleBrowseAction rather than through a route composable that owns its entry.
            composable("movies") {
                // Handles actions coming from the movies browse rows.
                fun onBrowseAction(action: BrowseAction) {
                    handleBrowseAction(container, navController, signInReturn, action)
                }

                // The function reference is kept across recompositions while container and navController
                // stay the same, so MoviesScreen sees a stable callback.
                val moviesActions = remember(container, navController) { ::onBrowseAction }
                MoviesScreen(moviesActions)
            }

            composable("tv_shows") {
                TvShowsRoute(
                    entry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            composable("anime") {
                AnimeRoute(
                    entry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            // The service segment reaches StreamingRoute only through the entry passed as entry.
            composable("streaming/{service}") {
                StreamingRoute(
                    entry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            composable("search") {
                SearchRoute(
                    entry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            composable("my_list") {
                MyListRoute(
                    entry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            // Routes are matched as whole patterns, so this three-segment route never collides
            // with the plain "settings" destination.
            composable("settings/addons/add") {
                AddAddonRoute(
                    backStackEntry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            // All three path segments are required, so a navigate call that leaves any of them
            // empty will not match this destination.
            composable("detail/{providerId}/{type}/{id}") {
                DetailRoute(
                    backStackEntry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            // Six path segments are required, and auto is an optional query parameter. For
            // example, a route ending ".../2/5/true" yields auto "false", while adding
            // "?auto=true" yields "true".
            composable(
                route =
                    "sources/{providerId}/{type}/{id}/{season}/{episode}/{skipAutoSelect}?auto={auto}",
                arguments = listOf(
                    navArgument("auto") {
                        // Auto is typed as a string rather than a boolean, so any reader compares
                        // text values such as "false".
                        type = NavType.StringType
                        defaultValue = "false"
                    },
                ),
            ) {
                SourcesRoute(
                    backStackEntry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            // The player takes only the controller and its entry; it never reads or writes signInReturn.
            composable("player/{providerId}/{type}/{id}/{season}/{episode}/{streamId}") {
                PlayerRoute(navController = navController, backStackEntry = it)
            }
        }
    }
}
