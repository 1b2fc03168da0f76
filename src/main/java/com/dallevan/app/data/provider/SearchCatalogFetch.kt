package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content

/**
 * Fires one catalog's native search and maps the results.
 *
 * A non-empty result is published to [onPartial] as the interleaved, deduped accumulated
 * results so far; the resolved list is also returned.
 */
internal suspend fun StremioAddonProvider.searchCatalogFetch(
    query: String,
    catalogDef: AddonCatalogDef,
    answered: Array<List<Content>?>,
    index: Int,
    onPartial: ((List<Content>) -> Unit)?,
    lock: Any,
): List<Content> {
    val found = runCatching {
        client.fetchCatalog(manifestUrl, catalogDef.type, catalogDef.id, mapOf("search" to query))
    }.getOrNull()?.map { it.toContent(id) } ?: emptyList()

    if (onPartial != null && found.isNotEmpty()) {
        // The slot write and snapshot share the lock, so concurrent fetches always snapshot a
        // consistent array; each fetch fills only its own index.
        val stable = synchronized(lock) {
            answered[index] = found
            interleave(answered.filterNotNull()).distinctBy { it.id }
        }
        // Called outside the lock, so a slow callback cannot stall other fetches.
        onPartial(stable)
    }

    return found
}
