package com.dallevan.app.ui.home

import com.dallevan.app.data.history.ContinueWatchingEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Rebuilds the Continue Watching section from the history entries and
 * reapplies the row preferences.
 */
internal class ContinueWatchingCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<List<ContinueWatchingEntry>> {
    override suspend fun emit(entries: List<ContinueWatchingEntry>) {
        // Replaced on every emission, before the reapply below, so that pass runs against the
        // rebuilt section.
        viewModel.continueWatchingSection = viewModel.toHomeSectionOrNull(entries)
        viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
    }
}
