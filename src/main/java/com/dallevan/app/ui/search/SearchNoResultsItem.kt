/*
 * Renders the no-results case of the search list as a full-width EmptyState whose message quotes
 * the query that found nothing.
 */
package com.dallevan.app.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallevan.app.ui.components.EmptyState

/** Shown when a search returned no results. */
@Composable
internal fun LazyItemScope.SearchNoResultsItem(state: SearchUiState) {
    // This unchecked cast requires a NoResults state, and any other state throws
    // ClassCastException.
    val noResults = state as SearchUiState.NoResults
    EmptyState(
        icon = Icons.Filled.SearchOff,
        title = "No results",
        message = "Nothing found for \"${noResults.query}\". Try a different search.",
        modifier = Modifier.fillMaxWidth(),
    )
}
