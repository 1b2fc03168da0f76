/*
 * Requests the active service's first movie page from the model's titles repository, limited to
 * one provider.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.streaming.ServiceTitlesPage

/** Fetches one [providerId] movie page for the active service. */
internal class MoviePageFetch(
    private val model: StreamingViewModel,
    private val providerId: String,
) {
    /**
     * Always page 1; the service is read from the model when called, not at construction.
     */
    suspend fun fetch(): ServiceTitlesPage =
        model.streamingTitlesRepository.page(
            model.service,
            ContentType.MOVIE,
            page = 1,
            providerId = providerId,
        )
}
