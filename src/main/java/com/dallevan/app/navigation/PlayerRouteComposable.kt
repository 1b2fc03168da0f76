/*
 * Hosts the player destination with UI sounds switched off by providing a null LocalUiSoundPlayer
 * around PlayerScreenContent.
 */
package com.dallevan.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dallevan.app.data.audio.LocalUiSoundPlayer

@Composable
internal fun AnimatedContentScope.PlayerRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // UI sounds are disabled while the player is shown
    CompositionLocalProvider(LocalUiSoundPlayer provides null) {
        // Only composables inside this block see the null player, and screens outside it keep
        // their sound player.
        PlayerScreenContent(navController, backStackEntry)
    }
}
