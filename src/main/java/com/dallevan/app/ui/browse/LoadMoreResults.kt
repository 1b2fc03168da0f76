package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Fans out the [page] fetch across the providers carrying the active service, one async each. */
internal class LoadMoreResults(
    private val model: StreamingViewModel,
    private val page: Int,
) {
    suspend fun load(scope: CoroutineScope): List<Result<List<Content>>> {
        // Only providers listing the active service are queried; none yields an empty result list.
        val directProviders = model.providersSnapshot.filter { model.service in it.streamingServices() }
        // Results keep the snapshot's provider order, one entry per matching provider.
        return directProviders
            .map { scope.async { ProviderPageFetch(it, page, model).fetch() } }
            .awaitAll()
    }
}
