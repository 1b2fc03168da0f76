package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.dallevan.app.AppContainer
import com.dallevan.app.ui.home.HomeViewModel
import com.dallevan.app.ui.update.UpdateViewModel

/**
 * The graph while MangoNavHostContent.kt (the whole graph) waits for its screens: the entries
 * of MangoNavHostContent whose screens are in the build, copied as they stand there. Each issue
 * that brings a screen copies its route's `composable(...)` entry here; once MangoNavHostContent.kt
 * compiles, it goes into the build and this file goes away.
 */
internal class MangoNavHostContent(
    private val navController: NavHostController,
    private val container: AppContainer,
    private val homeViewModel: HomeViewModel,
    private val updateViewModel: UpdateViewModel,
    private val signInReturn: MutableState<SignInReturn?>,
) {
    @Composable
    operator fun invoke() {
        NavHost(
            navController = navController,
            startDestination = "auth/gate",
        ) {
            // The auth gate receives only the controller; it decides where to go next.
            composable("auth/gate") {
                AuthGateRoute(navController = navController)
            }

            composable("home") {
                HomeRoute(
                    container = container,
                    navController = navController,
                    homeViewModel = homeViewModel,
                    signInReturn = signInReturn,
                )
            }

            composable("detail/{providerId}/{type}/{id}") {
                DetailRoute(
                    backStackEntry = it,
                    container = container,
                    navController = navController,
                    signInReturn = signInReturn,
                )
            }

            composable(
                route =
                    "sources/{providerId}/{type}/{id}/{season}/{episode}/{skipAutoSelect}?auto={auto}",
                arguments = listOf(
                    navArgument("auto") {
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
        }
    }
}
