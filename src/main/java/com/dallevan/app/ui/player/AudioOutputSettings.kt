package com.dallevan.app.ui.player

/**
 * User-tunable audio-output settings. Fields are volatile so they can be
 * changed and read from different threads.
 */
class AudioOutputSettings(
    @Volatile var passthrough: Boolean,
    @Volatile var channelMode: AudioChannelMode,
)
