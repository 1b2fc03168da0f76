package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Genre
import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.provider.loadDetails

/** Loads the content's details through the given [providers] and returns its genres, or null. */
internal class PickedGenresFetch(
    private val providers: List<CatalogProvider>,
    private val providerId: String,
) {
    /**
     * Null when no details load for this content's type and id.
     */
    suspend fun fetch(content: Content): List<Genre>? =
        loadDetails(providers, providerId, content.type, content.id)?.genres
}
