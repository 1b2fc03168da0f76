package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.auth.PasswordAuthScreen
import com.dallevan.app.ui.auth.QrSignInScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
internal fun AuthQrRoute(navController: NavHostController, signInReturn: MutableState<SignInReturn?>) {
    QrSignInScreen(onAuthenticated = rememberFinishSignIn(navController, signInReturn))
}

@Composable
internal fun AuthPasswordRoute(navController: NavHostController, signInReturn: MutableState<SignInReturn?>) {
    PasswordAuthScreen(onAuthenticated = rememberFinishSignIn(navController, signInReturn))
}

/** The sign-in return an auth screen holds while it shows; [finished] once it has been acted on. */
private class HeldReturn(var value: SignInReturn? = null, var finished: Boolean = false)

/**
 * How a sign-in screen ends. The host finishes a pending sign-in as soon as a session exists,
 * which would drop the first-sync choice asked after it; so while this screen shows it holds the
 * pending return (handed back if the user leaves unsigned) and finishes it itself: back to the
 * screen that asked (then to its target), else Home on a fresh stack.
 */
@Composable
private fun rememberFinishSignIn(navController: NavHostController, signInReturn: MutableState<SignInReturn?>): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val held = remember { HeldReturn() }
    DisposableEffect(signInReturn) {
        held.value = signInReturn.value
        signInReturn.value = null
        onDispose { if (!held.finished) signInReturn.value = held.value }
    }
    return remember(navController) {
        {
            if (!held.finished) {
                held.finished = true
                val gate = (context.applicationContext as DalleVanApplication).container.guestGate
                scope.launch {
                    // The host's gates read the session through the guest gate: let it see it first.
                    gate.isGuest.first { !it }
                    val pending = held.value
                    if (pending != null && navController.popBackStack("auth/start", inclusive = true)) {
                        pending.target?.let { navController.hostNavigation.navigateTo(it) }
                    } else {
                        navController.hostNavigation.navigateClearingBackStack("home")
                    }
                }
            }
        }
    }
}
