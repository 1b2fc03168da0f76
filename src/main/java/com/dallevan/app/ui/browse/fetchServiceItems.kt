package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.provider.CatalogProvider

/**
 * Fetches the items of the view model's service from one provider; any failure is captured in the [Result].
 */
internal suspend fun fetchServiceItems(
    provider: CatalogProvider,
    viewModel: StreamingViewModel,
): Result<List<Content>> = runCatching { provider.getServiceItems(viewModel.service) }
