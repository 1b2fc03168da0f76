package com.dallevan.app.ui.browse

import com.dallevan.app.data.streaming.ServiceTitlesPage

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads the movie and TV-show pages in parallel and pairs them.
 */
internal suspend fun loadMorePages(
    viewModel: StreamingViewModel,
    at: Int,
    providerId: String,
): Pair<ServiceTitlesPage, ServiceTitlesPage> = coroutineScope {
    val movie = async { loadMoviePage(viewModel, at, providerId) }
    val tv = async { loadTvShowPage(viewModel, at, providerId) }
    // Both requests start before either await; if one fails, coroutineScope cancels the other and
    // rethrows.
    movie.await() to tv.await()
}
