package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.provider.CatalogProvider

/** One provider page fetch; a failure resolves to [Result.failure]. */
internal class ProviderPageFetch(
    private val provider: CatalogProvider,
    private val page: Int,
    private val model: StreamingViewModel,
) {
    /**
     * Any exception from the provider becomes a failure entry, so one failing provider never fails
     * the whole fan-out.
     */
    suspend fun fetch(): Result<List<Content>> =
        runCatching { provider.getMoreServiceItems(page, model.service) }
}
