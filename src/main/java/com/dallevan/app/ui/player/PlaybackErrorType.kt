package com.dallevan.app.ui.player

/** Categories of player errors. */
enum class PlaybackErrorType { UNSUPPORTED_SOURCE, NETWORK, UNKNOWN }
