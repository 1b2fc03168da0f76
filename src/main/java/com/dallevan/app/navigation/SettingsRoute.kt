package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import com.dallevan.app.ui.settings.SettingsScreen
import com.dallevan.app.ui.update.UpdateViewModel

/**
 * Settings. Its routes open through MangoNavHost's navigator (the add-on installer stays closed to
 * kids profiles); signing out starts over at the auth start, with nothing to go back to.
 */
@Composable
internal fun SettingsRoute(
    container: AppContainer,
    navController: NavHostController,
    updateViewModel: UpdateViewModel,
    signInReturn: MutableState<SignInReturn?>,
) {
    val onNavigate = remember(container, navController) { MangoRouteAction(container, navController, signInReturn) }
    val onSignedOut = remember(navController) { { navController.hostNavigation.navigateClearingBackStack("auth/start") } }
    val onAddAddon = remember(onNavigate) { { onNavigate("settings/addons/add") } }
    SettingsScreen(
        onNavigate = onNavigate,
        onSignedOut = onSignedOut,
        onAddAddon = onAddAddon,
        updateViewModel = updateViewModel,
    )
}
