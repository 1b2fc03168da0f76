package com.dallevan.app.data.audio

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so readers must handle having no player provided.
 */
val LocalUiSoundPlayer = staticCompositionLocalOf<UiSoundPlayer?> { null }
