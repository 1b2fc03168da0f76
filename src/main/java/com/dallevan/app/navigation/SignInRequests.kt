package com.dallevan.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer

/**
 * Collects the guest gate's sign-in requests for as long as the calling scope lives.
 */
internal suspend fun collectSignInRequests(
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn>,
) {
    // Suspends until the flow ends or the calling coroutine is cancelled.
    container.guestGate.signInRequests.collect(
        SignInRequestCollector(navController, signInReturn),
    )
}
