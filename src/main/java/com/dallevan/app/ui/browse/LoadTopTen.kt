/*
 * Loads the Top 10 titles for a view key, reusing a shared per-key cache or else fetching movie
 * and show pages for the provider. With nothing blocked, the plain top ten is used. Otherwise a
 * ranked pool is filtered down to ten unblocked picks. Results are applied only for the current
 * generation.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.streaming.TopTenState
import com.dallevan.app.data.streaming.pickUnblocked
import com.dallevan.app.data.streaming.rankedPool
import com.dallevan.app.data.streaming.topTen
import kotlinx.coroutines.coroutineScope

/**
 * Loads the Top 10 rail for the active view. `topTenGen` guards against a
 * stale request landing after the user has switched away again.
 */
internal suspend fun StreamingViewModel.loadTopTen(
    key: String,
    gen: Int,
    providerId: String?,
    providers: List<CatalogProvider>,
) {
    val titles = StreamingViewModel.topTenCache[key] ?: run {
        val top = when {
            // With no provider selected the rail is empty, and the None state shows.
            providerId == null -> emptyList()
            blocked.isEmpty() -> {
                val (movies, shows) = coroutineScope { loadTopTenPages(providerId) }
                topTen(movies.items, shows.items)
            }
            else -> {
                val (movies, shows) = coroutineScope { loadTopTenPages(providerId) }
                // A pool of 30 leaves spare candidates, so blocked titles can drop out and still
                // leave ten.
                val pool = rankedPool(movies.items, shows.items, limit = 30)
                pickUnblocked(pool, blocked, pickedFor(providers, providerId), count = 10)
            }
        }
        // Empty results are not cached, so a later call for the same key fetches again.
        if (top.isNotEmpty()) StreamingViewModel.topTenCache[key] = top
        top
    }
    if (gen != topTenGen) return // the user switched while this loaded
    // The ids are set before refreshList runs.
    topTenIds = titles.map { it.id }.toSet()
    _topTen.value = if (titles.isEmpty()) TopTenState.None else TopTenState.Ready(titles)
    refreshList()
}
