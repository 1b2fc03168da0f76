package com.dallevan.app.ui.player

/** The panels the built-in player can open over the video; they stack, the last one on top. */
internal enum class PlayerOverlay {
    SUBTITLES, AUDIO, QUALITY, SETTINGS, AUDIO_INFO, PLAYBACK_SPEED, ADVANCED, SOURCE_INFO, EPISODES, CHOICE,
}
