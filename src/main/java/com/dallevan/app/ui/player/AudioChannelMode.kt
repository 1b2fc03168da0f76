package com.dallevan.app.ui.player

/** The most channels the audio output is given; [AUTO] passes up to 7.1 through. */
enum class AudioChannelMode(val maxChannels: Int) {
    AUTO(8),
}
