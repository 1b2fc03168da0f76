package com.dallevan.app.ui.home

import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.provider.CatalogProvider
import kotlin.jvm.internal.Ref

/**
 * Collect one provider's home flow into the shared raw-sections buffer and the
 * incremental UI state. A provider that fails to load is skipped and flagged in
 * anyProviderFailed instead of cancelling the whole load.
 */
internal class FetchProviderLambda(
    private val provider: CatalogProvider,
    private val sections: MutableList<HomeSection>,
    private val viewModel: HomeViewModel,
    private val anyProviderFailed: Ref.BooleanRef,
) {
    suspend fun load() {
        try {
            // Sections emitted before a failure stay in the shared list.
            provider.getHomeSections().collect(FetchSectionsCollector(sections, viewModel))
        } catch (e: Throwable) {
            // Any Throwable, including CancellationException, ends only this provider's collection
            // and sets the shared flag.
            anyProviderFailed.element = true
        }
    }
}
