/*
 * Shows PlayerScreen with a back callback that pops the stack and a change-source callback that
 * replaces the player with the sources screen for the same title.
 */
package com.dallevan.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dallevan.app.data.model.ContentType
import com.dallevan.app.ui.player.PlayerScreen

import java.net.URLDecoder

@Composable
internal fun PlayerScreenContent(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val onBack = remember(navController) {
        { navController.popBackStack(); Unit }
    }
    val onChangeSource = remember(backStackEntry, navController) {
        { season: Int?, episode: Int? ->
            val args = backStackEntry.arguments
            // Route arguments arrive URL-encoded, and a missing providerId or id decodes to an
            // empty string.
            val providerId = URLDecoder.decode(args?.getString("providerId") ?: "", "UTF-8")
            // Any type other than exactly TV_SHOW, including a missing one, is treated as MOVIE.
            val contentType = if (args?.getString("type") == "TV_SHOW") ContentType.TV_SHOW else ContentType.MOVIE
            val id = URLDecoder.decode(args?.getString("id") ?: "", "UTF-8")
            navController.navigate(MangoRoutes.sources(providerId, contentType, id, season, episode, true)) {
                // Removing the player entry as well means back from the sources screen skips the
                // old player.
                popUpTo("player/{providerId}/{type}/{id}/{season}/{episode}/{streamId}") { inclusive = true }
            }
        }
    }
    PlayerScreen(onBack = onBack, onChangeSource = onChangeSource)
}
