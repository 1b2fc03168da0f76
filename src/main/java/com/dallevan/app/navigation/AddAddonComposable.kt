/*
 * Connects the add-addon destination to AddAddonScreen, passing a sign-in callback from
 * addAddonSignInHandler and a back callback that pops the back stack. Both callbacks are
 * remembered, so recomposition reuses them until their keys change.
 */
package com.dallevan.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dallevan.app.AppContainer
import com.dallevan.app.ui.settings.AddAddonScreen

@Composable
internal fun AnimatedContentScope.AddAddonRoute(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>
) {
    val onSignIn = remember(container, navController) {
        addAddonSignInHandler(container, navController, signInReturn)
    }
    // The trailing Unit gives the lambda the type () -> Unit instead of returning popBackStack's
    // Boolean.
    val onBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    AddAddonScreen(onSignIn = onSignIn, onBack = onBack)
}
