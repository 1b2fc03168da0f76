/*
 * Shows the auth start screen and sends login and register to the auth-method route with the
 * matching mode. Guest browsing is offered only while signInReturn holds no value.
 */
package com.dallevan.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dallevan.app.AppContainer
import com.dallevan.app.ui.auth.AuthStartScreen

import kotlinx.coroutines.launch

@Composable
internal fun AnimatedContentScope.AuthStartRoute(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>
) {
    val scope = rememberCoroutineScope()
    // Guest browsing is only offered when no sign-in return target is pending
    val browseAsGuest = if (signInReturn.value == null) {
        // Reading signInReturn.value here makes the route recompose when it changes, so the guest
        // option appears or disappears as a pending target is cleared or set.
        remember(scope, container, navController) {
            { scope.launch { browseAsGuestSession(container, navController) }; Unit }
        }
    } else null
    val onLogin = remember(navController) { { navController.navigate(MangoRoutes.authMethod("login")) } }
    val onRegister = remember(navController) { { navController.navigate(MangoRoutes.authMethod("register")) } }
    AuthStartScreen(
        onLogin = onLogin,
        onRegister = onRegister,
        onBrowseAsGuest = browseAsGuest
    )
}
