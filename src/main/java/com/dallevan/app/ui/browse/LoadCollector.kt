package com.dallevan.app.ui.browse

import com.dallevan.app.data.provider.CatalogProvider

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each emitted provider list on to [StreamingViewModel.load].
 */
internal class LoadCollector(private val viewModel: StreamingViewModel) : FlowCollector<List<CatalogProvider>> {
    /**
     * Every emission reaches load, including an empty provider list.
     */
    override suspend fun emit(value: List<CatalogProvider>) {
        viewModel.load(value)
    }
}
