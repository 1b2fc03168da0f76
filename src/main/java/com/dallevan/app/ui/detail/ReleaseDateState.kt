package com.dallevan.app.ui.detail

/** State of the release date lookup; the same shape as [TrailerState]. */
sealed interface ReleaseDateState {
    data object Idle : ReleaseDateState
    data object Loading : ReleaseDateState

    /** A release date was found, as yyyy-MM-dd. */
    data class Found(val releaseDate: String) : ReleaseDateState

    data object NotFound : ReleaseDateState
}
