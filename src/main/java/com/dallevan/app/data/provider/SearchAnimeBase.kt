package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content

/** Fallback for addons without a "search" extension: fetch this catalog unfiltered; any failure yields an empty list. */
internal suspend fun StremioAddonProvider.searchAnimeBase(def: AddonCatalogDef): List<Content> {
    val previews = runCatching {
        client.fetchCatalog(manifestUrl, def.type, def.id)
    }.getOrNull()
    return previews?.map { it.toContent(id) } ?: emptyList()
}
