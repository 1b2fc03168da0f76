package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.ProviderRegistry

/**
 * Collects the live providers list for as long as the calling scope is active;
 * the providers flow never completes.
 */
internal class ProvidersCollectLambda(
    private val viewModel: HomeViewModel,
) {
    /**
     * Returns Nothing because this collect ends only by cancellation or a thrown exception.
     */
    suspend fun load(): Nothing = ProviderRegistry.providers.collect(ProvidersCollector(viewModel))
}
