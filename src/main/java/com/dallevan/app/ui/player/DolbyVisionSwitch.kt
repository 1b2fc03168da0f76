package com.dallevan.app.ui.player

/** Dolby Vision on/off switch; volatile so it can be flipped and read from different threads. */
class DolbyVisionSwitch(
    @Volatile var enabled: Boolean,
)
