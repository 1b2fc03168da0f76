package com.dallevan.app.ui.browse

import com.dallevan.app.data.provider.SavedListItem

import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives the saved-list items; recomputes the watched id-set and recomposes the section while loaded.
 */
internal class WatchedCollector(private val viewModel: StreamingViewModel) : FlowCollector<List<SavedListItem>> {
    override suspend fun emit(value: List<SavedListItem>) {
        // Only watched items count; an empty list clears the set.
        val next = value.filter { it.watched }.map { it.id }.toSet()
        viewModel.watchedIds = next
        // Recomposes only while Loaded with items; earlier states keep just the set.
        if (viewModel._uiState.value is RowsBrowseUiState.Loaded && viewModel.allItems.isNotEmpty()) {
            viewModel._uiState.value = RowsBrowseUiState.Loaded(listOf(viewModel.currentSection()))
        }
    }
}
