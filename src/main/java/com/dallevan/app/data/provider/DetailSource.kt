package com.dallevan.app.data.provider

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType

/**
 * Id of the meta provider that is asked first for IMDb ids.
 */
const val CINEMETA_PROVIDER_ID = "com.linvo.cinemeta"

/** An IMDb id. */
private val IMDB_ID = Regex("^tt\\d+$")

/**
 * The ordered provider ids worth asking for [contentId]'s detail.
 * [installedIds] in installed order, [ownerId] the provider whose card this is.
 *
 *  - IMDb id → [metaId] first (when installed), then the owner (when
 *    installed), then the rest of [installedIds].
 *  - anything else → the owner first (when installed), then the rest.
 */
fun detailOrder(
    installedIds: List<String>,
    ownerId: String,
    contentId: String,
    metaId: String = CINEMETA_PROVIDER_ID,
): List<String> = buildList {
    // The meta provider leads only for ids like "tt0111161", and only when installed.
    if (IMDB_ID.matches(contentId) && metaId in installedIds) add(metaId)
    // The !in check keeps the owner from appearing twice when it is also the meta provider.
    if (ownerId in installedIds && ownerId !in this) add(ownerId)
    // Example: installed [a, meta, b], owner b, id "tt1" → [meta, b, a].
    installedIds.forEach { id -> if (id !in this) add(id) }
}

/**
 * Load [type]/[id]'s detail by walking [providers] in the order [detailOrder]
 * picks. The first successful [CatalogProvider.getDetails] is re-stamped with
 * [ownerId] — the provider the card came from. Returns null when none answers.
 */
suspend fun loadDetails(
    providers: List<CatalogProvider>,
    ownerId: String,
    type: ContentType,
    id: String,
): Content? {
    val order = detailOrder(providers.map { it.id }, ownerId, id)
    for (providerId in order) {
        val provider = providers.firstOrNull { it.id == providerId } ?: continue
        // A provider that throws is skipped and the next in order is tried.
        runCatching { provider.getDetails(type, id) }.getOrNull()?.let {
            // Detail comes from whichever provider answered, but the card stays attributed to
            // ownerId.
            return it.copy(providerId = ownerId)
        }
    }
    return null
}
