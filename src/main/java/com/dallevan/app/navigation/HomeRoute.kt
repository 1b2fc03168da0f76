/*
 * Wires the home screen to navigation. It builds one navigate action and a resume action that
 * routes through it, then shows HomeScreen with the given view model.
 */
package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.home.HomeScreen
import com.dallevan.app.ui.home.HomeViewModel

@Composable
internal fun HomeRoute(
    container: AppContainer,
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    signInReturn: MutableState<SignInReturn?>,
) {
    // Rebuilt only when the container or the controller changes. signInReturn is handed to the
    // action as it is.
    val onNavigate = remember(container, navController) { MangoRouteAction(container, navController, signInReturn) }
    // Continue watching resumes straight in the player when a stream was recorded, else at the sources.
    val onResume = remember(onNavigate) {
        { content: Content -> onNavigate(navController.hostNavigation.resolvePlayRoute(content)) }
    }
    HomeScreen(onNavigate = onNavigate, onResume = onResume, model = homeViewModel)
}
