package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.CatalogProvider
import kotlinx.coroutines.flow.FlowCollector

/**
 * Refetches the home sections for every providers list the registry publishes.
 */
internal class ProvidersCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<List<CatalogProvider>> {
    /**
     * Every emitted providers list triggers a fetch, even one equal to the previous list.
     */
    override suspend fun emit(providers: List<CatalogProvider>) = viewModel.fetch(providers)
}
