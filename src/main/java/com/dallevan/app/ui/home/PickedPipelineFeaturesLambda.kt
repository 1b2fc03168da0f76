package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.recommend.Features
import com.dallevan.app.data.recommend.MovieRef
import com.dallevan.app.data.recommend.fetchMovieFeatures

/**
 * Fixes the providers up front so callers pass only a MovieRef; a null result passes through
 * unchanged.
 */
internal class PickedPipelineFeaturesLambda(
    private val providers: List<CatalogProvider>,
) {
    // Fetches the features of one candidate movie from the given providers.
    suspend operator fun invoke(ref: MovieRef): Features? = fetchMovieFeatures(providers, ref)
}
