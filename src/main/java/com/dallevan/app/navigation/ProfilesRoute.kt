package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import com.dallevan.app.ui.home.HomeViewModel
import com.dallevan.app.ui.profiles.ProfilesScreen
import com.dallevan.app.ui.settings.PendingSettingsTab

/** The profile picker; a chosen profile goes Home, reloaded for it, with nothing to go back to; Get Plus opens Settings > Plus. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ProfilesRoute(
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    container: AppContainer,
    signInReturn: MutableState<SignInReturn?>,
) {
    val onProfileChosen = remember(navController, homeViewModel) {
        {
            homeViewModel.load()
            navController.hostNavigation.navigateClearingBackStack("home")
        }
    }
    ProfilesScreen(onProfileChosen = onProfileChosen, onGetPlus = {
        PendingSettingsTab.openPlus()
        navController.hostNavigation.navigateTo("settings")
    })
}
