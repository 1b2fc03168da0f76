package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.streaming.ServiceTitlesPage

/**
 * Loads one page of TV shows of the view model's service from the titles repository.
 */
internal suspend fun loadTvShowPage(
    viewModel: StreamingViewModel,
    at: Int,
    providerId: String,
): ServiceTitlesPage {
    // Differs from loadMoviePage only in ContentType.TV_SHOW; at and providerId pass unchanged.
    return viewModel.streamingTitlesRepository.page(viewModel.service, ContentType.TV_SHOW, at, providerId)
}
