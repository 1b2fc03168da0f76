/*
 * Builds the New home row from the year catalogs, passing the year as the genre filter.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection

/**
 * The row key new gives this row its own id, which also drives its page pick and item order.
 */
internal suspend fun StremioAddonProvider.rankedHomeSectionsNew(yearCatalogs: List<AddonCatalogDef>, year: String): HomeSection? =
    fetchVariedSection(yearCatalogs, "New", mapOf("genre" to year), "new", HomeVariety.NEW_PAGE_WEIGHTS)
