package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.recommend.Features
import com.dallevan.app.data.recommend.MovieRef

/** Cap on the hero carousel pool. */
internal const val HERO_POOL_SIZE = 10

/** Debounce before the Picked-for-you result is recomputed. */
internal const val PICKED_DEBOUNCE_MS = 1200L

/** One hero backdrop to load ahead of Home; [url] is the image's address. */
class HeroImage(val url: String)

/** The backdrops of this home's hero items, in carousel order. */
fun HomeUiState.Success.heroImages(): List<HeroImage> = heroItems.mapNotNull { it.backdropUrl }.map(::HeroImage)

/** The feature fetcher the Picked-for-you loader hands the feature cache, bound to [providers]. */
internal fun pickedFeatureLoader(providers: List<CatalogProvider>): suspend (MovieRef) -> Features? {
    val fetch = PickedPipelineFeaturesLambda(providers)
    return { ref -> fetch(ref) }
}
