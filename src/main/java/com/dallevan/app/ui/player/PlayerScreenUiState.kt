package com.dallevan.app.ui.player

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Stream

/**
 * State of the player screen: loading, ready to play a stream, failed
 * with a message, or switching to another content/episode.
 */
sealed interface PlayerScreenUiState {
    data object Loading : PlayerScreenUiState
    /**
     * Only state holding a Stream; episode is null when content plays without one.
     */
    data class Ready(
        val content: Content,
        val episode: Episode?,
        val stream: Stream,
    ) : PlayerScreenUiState
    /**
     * Holds only a message; content and episode are not kept.
     */
    data class Error(val message: String) : PlayerScreenUiState
    /**
     * Content (and optional episode) being switched to, before a
     * stream is available.
     */
    data class Switching(
        val content: Content,
        val episode: Episode?,
    ) : PlayerScreenUiState
}
