/*
 * Shows the anime screen as a navigation destination, sending its navigation requests through one
 * action built from the container, the nav controller and the sign-in return state.
 */
package com.dallevan.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import com.dallevan.app.ui.browse.AnimeScreen

@Composable
internal fun AnimatedContentScope.AnimeRoute(
    entry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>,
) {
    // The action is rebuilt only when container or navController changes, so recompositions reuse
    // the same instance.
    val onNavigate = remember(container, navController) { MangoRouteAction(container, navController, signInReturn) }
    AnimeScreen(onNavigate = onNavigate)
}
