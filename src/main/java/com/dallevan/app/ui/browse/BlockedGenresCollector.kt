package com.dallevan.app.ui.browse

import com.dallevan.app.data.provider.blockedGenreSet

import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives the blocked genres and stores them as [StreamingViewModel.blocked]. If the set changed, the top-ten work is restarted;
 * while loaded, the section is recomposed.
 */
internal class BlockedGenresCollector(private val viewModel: StreamingViewModel) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        val blocked = blockedGenreSet(value)
        // Compare before overwriting blocked, or the change can no longer be seen.
        val changed = blocked != viewModel.blocked
        viewModel.blocked = blocked
        // Restarts only on a real change and only once providers are snapshotted.
        if (changed && viewModel.hasTopTen && viewModel.providersSnapshot.isNotEmpty()) viewModel.startTopTen(viewModel.providersSnapshot)
        // Other states are left untouched.
        if (viewModel._uiState.value is RowsBrowseUiState.Loaded && viewModel.allItems.isNotEmpty()) {
            viewModel._uiState.value = RowsBrowseUiState.Loaded(listOf(viewModel.currentSection()))
        }
    }
}
