package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.streaming.ServiceTitlesPage

/**
 * Loads one page of movies of the view model's service from the titles repository.
 */
internal suspend fun loadMoviePage(
    viewModel: StreamingViewModel,
    at: Int,
    providerId: String,
): ServiceTitlesPage {
    // Differs from loadTvShowPage only in ContentType.MOVIE; at and providerId pass unchanged.
    return viewModel.streamingTitlesRepository.page(viewModel.service, ContentType.MOVIE, at, providerId)
}
