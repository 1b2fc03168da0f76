package com.dallevan.app.ui.browse

import com.dallevan.app.data.streaming.ServiceTitlesPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches one [providerId]'s movie + TV pages in parallel for the Top-10 rail. */
internal class TopTenPairFetch(
    private val model: StreamingViewModel,
    private val providerId: String,
) {
    suspend fun fetch(scope: CoroutineScope): Pair<ServiceTitlesPage, ServiceTitlesPage> {
        // Both requests start before either is awaited, so they run concurrently.
        val movieD = scope.async { MoviePageFetch(model, providerId).fetch() }
        val tvD = scope.async { TvPageFetch(model, providerId).fetch() }
        // Pair order is movie first, TV second; either failure rethrows here.
        return movieD.await() to tvD.await()
    }
}
