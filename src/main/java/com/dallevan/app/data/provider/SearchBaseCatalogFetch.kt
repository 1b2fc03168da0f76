package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content

/** Fetches a catalog without extras and maps its items; a failed fetch yields an empty list. */
internal suspend fun StremioAddonProvider.searchBaseCatalogFetch(catalogDef: AddonCatalogDef): List<Content> =
    runCatching { client.fetchCatalog(manifestUrl, catalogDef.type, catalogDef.id) }
        .getOrNull()?.map { it.toContent(id) } ?: emptyList()
