package com.dallevan.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the guest gate's sign-in requests for as long as the calling scope lives.
 */
internal suspend fun collectSignInRequests(
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>,
) {
    // Suspends until the flow ends or the calling coroutine is cancelled.
    container.guestGate.signInRequests.collect(
        SignInRequestCollector(navController, signInReturn),
    )
}

/** Sends each requested sign-in to the auth start, remembering the route it carries. */
internal class SignInRequestCollector(
    private val navController: NavHostController,
    private val signInReturn: MutableState<SignInReturn?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        askToSignIn(navController, signInReturn, value)
    }
}

/**
 * Sends the user to sign in, to go to [target] afterwards (null: back to this screen); a no-op
 * while an auth screen is already showing, so the first return target is kept.
 */
internal fun askToSignIn(navController: NavHostController, signInReturn: MutableState<SignInReturn?>, target: String?) {
    if (navController.currentDestination?.route?.startsWith("auth/") == true) return
    signInReturn.value = SignInReturn(target)
    navController.navigate("auth/start")
}

/** The detail screen's "sign in": back to the same title after it. */
@Suppress("UNUSED_PARAMETER")
internal fun detailSignInHandler(
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>,
): () -> Unit = { askToSignIn(navController, signInReturn, null) }

/** The sources screen's "sign in": back to the same sources after it. */
@Suppress("UNUSED_PARAMETER")
internal fun sourcesSignInHandler(
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>,
): () -> Unit = { askToSignIn(navController, signInReturn, null) }

/** The add-on installer's "sign in": back to the installer after it. */
@Suppress("UNUSED_PARAMETER")
internal fun addAddonSignInHandler(
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>,
): () -> Unit = { askToSignIn(navController, signInReturn, null) }

/** "Browse as guest": a guest has no session, so any stale one is dropped; then Home, with no way back. */
internal suspend fun browseAsGuestSession(container: AppContainer, navController: NavHostController) {
    container.authRepository.signOut()
    navController.hostNavigation.navigateClearingBackStack("home")
}
