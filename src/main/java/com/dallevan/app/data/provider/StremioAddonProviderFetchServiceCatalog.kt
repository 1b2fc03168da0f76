package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content

/**
 * Fetches one service catalog without extra arguments; a catalog that fails yields an
 * empty list.
 */
internal suspend fun StremioAddonProvider.fetchServiceCatalog(catalogDef: AddonCatalogDef): List<Content> =
    runCatching { client.fetchCatalog(manifestUrl, catalogDef.type, catalogDef.id, emptyMap()) }
        .getOrNull()
        ?.map { it.toContent(id) }
        .orEmpty()
