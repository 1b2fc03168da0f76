package com.dallevan.app.data.provider

import com.dallevan.app.data.model.Content
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Search this provider's catalogs in parallel, interleaving the results and dropping duplicate ids. */
internal suspend fun StremioAddonProvider.search(query: String, onPartial: ((List<Content>) -> Unit)? = null): List<Content> = coroutineScope {
    if (query.isBlank()) return@coroutineScope emptyList()
    val searchDefs = supportedCatalogs.filter { d -> d.extra.any { it.name == "search" } }
    if (searchDefs.isNotEmpty()) {
        val lock = Any()
        val answered = arrayOfNulls<List<Content>>(searchDefs.size)
        val deferred = searchDefs.mapIndexed { i, def ->
            async { searchCatalog(i, def, query, onPartial, lock, answered) }
        }
        val merged = interleave(deferred.awaitAll()).distinctBy { it.id }
        if (merged.isNotEmpty()) return@coroutineScope merged
    }

    // No searchable catalogs or no search results: fetch the base catalogs whose "genre" is not required and filter by title locally.
    val baseDefs = supportedCatalogs.filter { d -> d.extra.firstOrNull { it.name == "genre" }?.isRequired != true }
    val baseDeferred = baseDefs.map { async { searchBaseCatalog(it) } }
    interleave(baseDeferred.awaitAll()).distinctBy { it.id }
        .filter { it.title.contains(query, ignoreCase = true) }
}
