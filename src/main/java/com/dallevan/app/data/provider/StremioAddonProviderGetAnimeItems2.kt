package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.Content
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Anime items from the addon's anime catalogs, optionally narrowed to [genre].
 *
 * Each catalog is fetched in parallel; a catalog that fails contributes nothing. The
 * results are interleaved and deduplicated by id.
 */
internal suspend fun StremioAddonProvider.getAnimeItems(genre: String?): List<Content> =
    coroutineScope {
        // A null genre sends no extras, so the catalogs are read unfiltered.
        val extra = if (genre != null) mapOf("genre" to genre) else emptyMap()
        val cells = animeCatalogsFor(genre).map { def ->
            async {
                runCatching { client.fetchCatalog(manifestUrl, def.type, def.id, extra) }
                    .getOrNull()
                    ?.map { it.toContent(id) }
                    .orEmpty()
            }
        }
        val items = cells.awaitAll()
        val seen = HashSet<String>()
        interleave(items).filter { seen.add(it.id) }
    }
