package com.dallevan.app.ui.detail

/** State of the trailer lookup. */
sealed interface TrailerState {
    data object Idle : TrailerState
    data object Loading : TrailerState

    /** A trailer was found; holds its YouTube video id. */
    data class Found(val youtubeVideoId: String) : TrailerState

    data object NotFound : TrailerState
}
