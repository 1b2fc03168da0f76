package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.provider.CatalogProvider

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetches, in parallel, the service items from every provider that offers the view model's service.
 */
internal suspend fun loadResults(
    providers: List<CatalogProvider>,
    viewModel: StreamingViewModel,
): List<Result<List<Content>>> = coroutineScope {
    // Each fetch catches its own error, so one failing provider doesn't cancel the rest; results
    // follow provider order.
    providers.filter { it.streamingServices().contains(viewModel.service) }
        .map { async { fetchServiceItems(it, viewModel) } }
        .awaitAll()
}
