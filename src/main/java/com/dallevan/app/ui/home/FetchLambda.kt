package com.dallevan.app.ui.home

import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.provider.CatalogProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects every provider's home flow concurrently: each provider runs as its
 * own child of the load scope and streams sections into the shared list, so the
 * UI renders a provider's rows as soon as that provider emits them. A failing
 * provider is skipped rather than cancelling the load.
 */
internal class FetchLambda(
    private val providers: List<CatalogProvider>,
    private val sections: MutableList<HomeSection>,
    private val viewModel: HomeViewModel,
    private val anyProviderFailed: Ref.BooleanRef,
) {
    /**
     * Returns once every child is launched, not when providers finish; the given scope tracks
     * their completion.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // An empty list launches nothing, and section order follows emission timing, not provider
        // order.
        providers.forEach { provider ->
            scope.launch { FetchProviderLambda(provider, sections, viewModel, anyProviderFailed).load() }
        }
    }
}
