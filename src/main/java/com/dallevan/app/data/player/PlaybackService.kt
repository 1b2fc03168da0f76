package com.dallevan.app.data.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Position and duration (null while unknown) and play state of the active player, and whether
 * its controls are shown (then the D-pad's Left / Right move focus between them).
 */
data class PlaybackState(
    val positionMs: Long? = null,
    val durationMs: Long? = null,
    val isPlaying: Boolean = false,
    val controlsShown: Boolean = false,
)

/** The transport controls of one player. */
interface PlaybackControls {
    fun seekTo(positionMs: Long)
    fun play()
    fun pause()
}

/**
 * The active player as the app-level keys see it: the player attaches its controls while it is
 * up, reports its state through [update], and detaches when it closes. With no player attached
 * the controls do nothing.
 */
class PlaybackService {
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    @Volatile
    private var controls: PlaybackControls? = null

    fun attach(controls: PlaybackControls) {
        this.controls = controls
    }

    /** Detaches [controls] if they are still the active ones, and forgets their state. */
    fun detach(controls: PlaybackControls) {
        if (this.controls !== controls) return
        this.controls = null
        _state.value = PlaybackState()
    }

    fun update(state: PlaybackState) {
        _state.value = state
    }

    fun seekTo(positionMs: Long) {
        controls?.seekTo(positionMs)
    }

    fun play() {
        controls?.play()
    }

    fun pause() {
        controls?.pause()
    }
}
