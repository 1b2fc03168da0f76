/*
 * Shows one genre's results as a grid by passing the view model's state, the genre as title and
 * its callbacks to the shared rows browse content; retry calls load and load-more requests call
 * loadMore.
 */
package com.dallevan.app.ui.genres

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.ui.browse.RowsBrowseContent
import com.dallevan.app.ui.browse.RowsBrowseLayout

@Composable
fun GenreResultsScreen(
    onNavigate: (String) -> Unit,
    model: GenreResultsViewModel = viewModel<GenreResultsViewModel>(),
) {
    // Collection pauses while the lifecycle is below started.
    val state by model.uiState.collectAsStateWithLifecycle()
    RowsBrowseContent(
        screenTitle = model.genre,
        navLabel = "Genres",
        uiState = state,
        onNavigate = onNavigate,
        onRetry = model::load,
        layout = RowsBrowseLayout.GRID,
        onLoadMore = model::loadMore,
    )
}
