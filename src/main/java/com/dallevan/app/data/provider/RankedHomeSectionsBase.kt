/*
 * Builds the general home row by pooling the top catalogs with no extra filter arguments.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection

/**
 * The title is the first catalog name that is not null, otherwise Popular.
 */
internal suspend fun StremioAddonProvider.rankedHomeSectionsBase(top: List<AddonCatalogDef>): HomeSection? =
    fetchVariedSection(top, top.firstNotNullOfOrNull { it.name } ?: "Popular", emptyMap(), "base", HomeVariety.PAGE_WEIGHTS)
