package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection

/** Top rated row over the catalogs that [byId] picks for "imdbRating". */
internal suspend fun StremioAddonProvider.rankedTopRatedSection(
    byId: (String) -> List<AddonCatalogDef>,
): HomeSection? = fetchVariedSection(
    byId("imdbRating"),
    "Top rated",
    emptyMap(),
    "toprated",
    HomeVariety.PAGE_WEIGHTS,
)
