/*
 * Searches one catalog and, when a callback is given and results arrived, stores them in its slot
 * of the shared answered array under the lock, then publishes the interleaved, id-deduplicated
 * union of all filled slots.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content

/** Query one catalog for [query], publish the accumulated interleaved results via [onPartial]. */
internal suspend fun StremioAddonProvider.searchAnimeCatalog(
    def: AddonCatalogDef,
    query: String,
    onPartial: ((List<Content>) -> Unit)?,
    lock: Any,
    answered: Array<List<Content>?>,
    idx: Int,
): List<Content> {
    // A failed fetch becomes an empty list, so nothing is published.
    val previews = runCatching {
        client.fetchCatalog(manifestUrl, def.type, def.id, mapOf("search" to query))
    }.getOrNull()
    val mine = previews?.map { it.toContent(id) }.orEmpty()
    if (onPartial != null && mine.isNotEmpty()) {
        val merged = synchronized(lock) {
            answered[idx] = mine
            interleave(answered.filterNotNull()).distinctBy { it.id }
        }
        onPartial(merged)
    }
    return mine
}
