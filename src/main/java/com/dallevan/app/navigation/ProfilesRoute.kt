package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import com.dallevan.app.ui.home.HomeViewModel
import com.dallevan.app.ui.profiles.ProfilesScreen
import com.dallevan.app.ui.settings.PendingSettingsTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The profile picker; a chosen profile goes Home, reloaded for it, with nothing to go back to; Get Plus opens Settings > Plus. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ProfilesRoute(
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    container: AppContainer,
    signInReturn: MutableState<SignInReturn?>,
) {
    val scope = rememberCoroutineScope()
    val onProfileChosen: () -> Unit = remember(navController, homeViewModel) {
        {
            // On the main thread, wherever the pick's work resumed.
            scope.launch(Dispatchers.Main) {
                homeViewModel.load()
                navController.hostNavigation.navigateClearingBackStack("home")
            }
        }
    }
    ProfilesScreen(onProfileChosen = onProfileChosen, onGetPlus = {
        // Settings > Plus instead of a pick: the ask to pick is dropped, so the profile gate lets it open.
        container.profileRepository.dropPickAsk()
        PendingSettingsTab.openPlus()
        navController.hostNavigation.navigateTo("settings")
    })
}
