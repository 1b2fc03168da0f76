/*
 * Closed set of player states: five are plain singletons, and only Error carries data, a type and
 * a message.
 */
package com.dallevan.app.ui.player

internal sealed interface PlaybackPhase {
    data object Loading : PlaybackPhase
    data object Paused : PlaybackPhase
    data object Buffering : PlaybackPhase
    data object Ended : PlaybackPhase
    data class Error(val type: PlaybackErrorType, val message: String) : PlaybackPhase
    data object Playing : PlaybackPhase
}
