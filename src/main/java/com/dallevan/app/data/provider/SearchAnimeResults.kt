package com.dallevan.app.data.provider

import com.dallevan.app.data.model.Content
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Anime search. Queries the anime catalogs that offer their own search first;
 * if that yields nothing, browses the anime bases and keeps titles matching
 * the query.
 */
internal suspend fun CoroutineScope.searchAnimeResults(
    query: String,
    provider: StremioAddonProvider,
    onPartial: (List<Content>) -> Unit,
): List<Content> {
    // An empty query would match every title in the browse fallback, so it returns nothing
    // instead.
    if (query.isBlank()) return emptyList()

    // Prefer a catalog's own search endpoint. Run it concurrently per
    // catalog and interleave the results so no single catalog dominates
    // the head of the list.
    if (provider.animeSearchCatalogs.isNotEmpty()) {
        val lock = Any()
        // One slot per catalog, in animeSearchCatalogs order, passed to every concurrent search.
        val partial = arrayOfNulls<List<Content>>(provider.animeSearchCatalogs.size)
        val perCatalog = provider.animeSearchCatalogs.mapIndexed { i, def ->
            async { provider.searchAnimeCatalog(def, query, onPartial, lock, partial, i) }
        }.awaitAll()
        // Keeps the first occurrence of each id in interleaved order.
        val seen = HashSet<String>()
        val directHits = interleave(perCatalog)
            .filter { seen.add(it.id) }
        if (directHits.isNotEmpty()) {
            return directHits
        }
    }

    // Reached when no catalog offers search or every search came back empty. Catalogs that require
    // a genre are skipped, as no genre is passed here.
    val results = provider.animeCatalogs
        .filter { it.genreExtra()?.isRequired != true }
        .map { async { provider.searchAnimeBase(it) } }
        .awaitAll()
    // Interleave the bases' results, drop duplicates and keep only titles
    // containing the query.
    val seen = HashSet<String>()
    return interleave(results)
        .filter { seen.add(it.id) }
        .filter { it.title.contains(query, ignoreCase = true) }
}
