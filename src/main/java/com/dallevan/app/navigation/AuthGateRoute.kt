package com.dallevan.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.auth.GateDestination
import com.dallevan.app.ui.theme.MangoBackground
import kotlinx.coroutines.flow.first

/**
 * The start destination. Once the stored session has been read, guests (no usable session) and
 * signed-in users alike go on to Home, with the gate taken off the stack; MangoNavHost's profile
 * gate then forces the picker when a pick is owed.
 */
@Composable
internal fun AuthGateRoute(navController: NavHostController) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as DalleVanApplication).container }
    // Null while the stored session is still being read.
    val destination by produceState<GateDestination?>(null) {
        container.authRepository.getSession().first()
        value = GateDestination.Home
    }
    LaunchedEffect(destination) {
        when (destination) {
            GateDestination.Home -> navController.hostNavigation.navigateClearingBackStack("home")
            null -> Unit
        }
    }
    Box(Modifier.fillMaxSize().background(MangoBackground))
}
