/*
 * Requests the active service's first TV-show page from the model's titles repository, limited to
 * one provider.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.streaming.ServiceTitlesPage

/** Fetches one [providerId] TV-show page for the active service. */
internal class TvPageFetch(
    private val model: StreamingViewModel,
    private val providerId: String,
) {
    /**
     * Always page 1; the service is read from the model when called, not at construction.
     */
    suspend fun fetch(): ServiceTitlesPage =
        model.streamingTitlesRepository.page(
            model.service,
            ContentType.TV_SHOW,
            page = 1,
            providerId = providerId,
        )
}
