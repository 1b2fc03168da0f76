/*
 * Connects the detail destination to DetailScreen, giving it a sign-in callback from
 * detailSignInHandler and a MangoRouteAction for its navigation; both share signInReturn.
 */
package com.dallevan.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dallevan.app.AppContainer
import com.dallevan.app.ui.detail.DetailScreen

@Composable
internal fun AnimatedContentScope.DetailRoute(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>
) {
    val onSignIn = remember(container, navController) {
        detailSignInHandler(container, navController, signInReturn)
    }
    // Keyed like onSignIn, so both callbacks are rebuilt together when container or navController
    // changes.
    val onNavigate = remember(container, navController) { MangoRouteAction(container, navController, signInReturn) }
    DetailScreen(onSignIn = onSignIn, onNavigate = onNavigate)
}
