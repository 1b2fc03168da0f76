package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.recommend.Features
import com.dallevan.app.data.recommend.MovieRef

/** Loads the Picked-for-you features through the view model's feature cache. */
internal class PickedResultLoader(
    private val model: HomeViewModel,
    private val providers: List<CatalogProvider>,
) {
    /**
     * Adds no caching of its own; refs and limit go to featureCache unchanged, along with a
     * loader built from providers.
     */
    suspend operator fun invoke(
        refs: List<MovieRef>,
        limit: Int?,
    ): Map<String, Features> = model.featureCache.load(refs, limit, pickedFeatureLoader(providers))
}
