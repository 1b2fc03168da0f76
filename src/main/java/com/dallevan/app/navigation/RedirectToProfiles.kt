package com.dallevan.app.navigation

import androidx.navigation.NavHostController

/**
 * If [pickerWanted] and we're not already on `profiles`, an auth flow or the player, jump to profiles.
 */
internal suspend fun redirectToProfiles(
    currentRoute: String?,
    pickerWanted: Boolean,
    navController: NavHostController,
) {
    // A null route means nothing is on screen yet, so there is nothing to redirect from.
    val dest = currentRoute ?: return
    if (pickerWanted
        && dest != "profiles"
        && dest != "auth/gate"
        && !dest.startsWith("auth/")
        && !dest.startsWith("player/")
    ) {
        // Single-top stops repeated calls from stacking duplicate profiles entries.
        navController.navigate("profiles") { launchSingleTop = true }
    }
}
