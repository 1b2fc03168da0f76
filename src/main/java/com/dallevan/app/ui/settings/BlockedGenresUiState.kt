package com.dallevan.app.ui.settings

sealed interface BlockedGenresUiState {
    /** Still loading. */
    data object Loading : BlockedGenresUiState
    /** No addons to take genres from. */
    data object NoAddons : BlockedGenresUiState
    /**
     * Genres taken from the installed addons, ready to show.
     */
    data class Loaded(val genres: List<String>) : BlockedGenresUiState
}
