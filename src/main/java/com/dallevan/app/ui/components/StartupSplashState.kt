package com.dallevan.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide startup splash flags. [shown] starts false in every fresh
 * process; [active] is observable Compose state.
 */
object StartupSplashState {
    /**
     * Volatile makes a write from any thread visible to all others.
     */
    @Volatile
    var shown = false
    var active by mutableStateOf(false)
}
