package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.home.HomeViewModel
import com.dallevan.app.ui.update.UpdateViewModel

/**
 * MangoNavHost's graph: [MangoNavHostContent] with the host's [signInReturn], its navigation
 * recorded for the routes built from the controller alone, and the guest gate's sign-in requests
 * collected while it is shown.
 */
@Composable
internal fun MangoNavGraph(
    navController: NavHostController,
    container: AppContainer,
    homeViewModel: HomeViewModel,
    updateViewModel: UpdateViewModel,
    navigateTo: (String) -> Unit,
    navigateClearingBackStack: (String) -> Unit,
    resolvePlayRoute: (Content) -> String,
    signInReturn: MutableState<SignInReturn?>,
) {
    // Set before the graph composes, so the routes' first effects find it.
    navController.hostNavigation = HostNavigation(navigateTo, navigateClearingBackStack, resolvePlayRoute)
    LaunchedEffect(navController) { collectSignInRequests(container, navController, signInReturn) }
    val content = remember(navController, container, homeViewModel, updateViewModel, signInReturn) {
        MangoNavHostContent(navController, container, homeViewModel, updateViewModel, signInReturn)
    }
    content()
}
