package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection

/**
 * Genre row fetched from the given catalogs with the genre passed as the "genre" extra,
 * weighted by [HomeVariety.PAGE_WEIGHTS].
 */
internal suspend fun StremioAddonProvider.rankedGenreSection(
    allCatalogs: List<AddonCatalogDef>,
    genre: String,
): HomeSection? = fetchVariedSection(
    allCatalogs,
    genre,
    mapOf("genre" to genre),
    genre,
    HomeVariety.PAGE_WEIGHTS,
)
