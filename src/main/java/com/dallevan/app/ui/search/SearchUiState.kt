package com.dallevan.app.ui.search

import com.dallevan.app.data.model.Content

/** What the search screen shows below the field. */
sealed interface SearchUiState {
    /** No query yet. */
    data object Idle : SearchUiState

    /** A search is running and nothing has been found yet. */
    data object Searching : SearchUiState

    /** The titles found so far, grouped by type. */
    data class Results(val movies: List<Content>, val tvShows: List<Content>) : SearchUiState

    data class NoResults(val query: String) : SearchUiState

    data class Error(val message: String) : SearchUiState
}
