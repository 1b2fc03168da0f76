package com.dallevan.app.ui.home

import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.flow.FlowCollector

internal class FetchSectionsCollector(
    private val sections: MutableList<HomeSection>,
    private val viewModel: HomeViewModel,
) : FlowCollector<List<HomeSection>> {
    override suspend fun emit(batch: List<HomeSection>) {
        // Appends, never replaces: batches from every provider in one load accumulate here.
        sections += batch
        // Surface progressively so the first provider's rows show immediately
        // instead of waiting on the slowest provider.
        viewModel.rawSections = sections.toList()
        // Set on the first batch, even while other providers are still loading.
        viewModel.hasFetchedOnce = true
        viewModel.showingCacheOnly = false
        viewModel.applyPreferences(viewModel.homeRowPreferences.preferences.value)
    }
}
