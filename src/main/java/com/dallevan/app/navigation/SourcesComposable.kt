/*
 * Connects the sources destination to SourcesScreen with sign-in, back and route callbacks. Routes
 * opened from it replace this sources entry on the back stack.
 */
package com.dallevan.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dallevan.app.AppContainer
import com.dallevan.app.ui.sources.SourcesScreen

@Composable
internal fun AnimatedContentScope.SourcesRoute(
    backStackEntry: NavBackStackEntry,
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>
) {
    val onSignIn = remember(container, navController) {
        sourcesSignInHandler(container, navController, signInReturn)
    }
    // The trailing Unit keeps the callback's type as () -> Unit rather than popBackStack's
    // Boolean.
    val onBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val onNavigate = remember(navController) {
        { route: String ->
            // Replace the sources screen so back does not return to it
            navController.navigate(route) {
                // The string must match the sources destination's registered route pattern
                // exactly. If it does not, popUpTo finds no entry and the sources screen stays on
                // the stack.
                popUpTo("sources/{providerId}/{type}/{id}/{season}/{episode}/{skipAutoSelect}?auto={auto}") {
                    inclusive = true
                }
            }
        }
    }
    SourcesScreen(onSignIn = onSignIn, onBack = onBack, onNavigate = onNavigate)
}
