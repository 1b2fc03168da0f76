package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * A pool of Stremio catalogs rendered as one home row.
 *
 * The catalogs are read at a page picked from [weights] for this row and the session seed,
 * and the order within the row is varied with the same seed.
 *
 * If the pick leaves nothing, we immediately retry at page 0.
 */
internal suspend fun StremioAddonProvider.fetchVariedSection(
    catalogs: List<AddonCatalogDef>,
    title: String,
    extra: Map<String, String>,
    rowKey: String,
    weights: List<Int>,
): HomeSection? = coroutineScope {
    // Reads every catalog of the pool at the given page in parallel and merges the results.
    suspend fun read(page: Int): List<Content> = coroutineScope {
        // Page 0 sends no "skip" so the catalog starts at its default; other pages skip 100 items
        // per page, as fetchPage does.
        val pageExtra = if (page > 0) extra + ("skip" to (page * PAGE_SIZE).toString()) else extra
        val perCatalog = catalogs.map { def ->
            async {
                // A failing catalog becomes an empty list instead of throwing, so it cannot cancel
                // its siblings in this scope.
                runCatching { client.fetchCatalog(manifestUrl, def.type, def.id, pageExtra) }
                    .getOrNull()
                    ?.map { it.toContent(id) }
                    .orEmpty()
            }
        }
        val seen = HashSet<String>()
        // HashSet.add is false for a repeat id, so only the first occurrence after interleaving is
        // kept.
        interleave(perCatalog.awaitAll()).filter { seen.add(it.id) }
    }

    if (catalogs.isEmpty()) return@coroutineScope null

    // Prefixing the manifest id keeps the same rowKey in different addons from sharing an id and a
    // page pick.
    val rowId = "${manifest.id}_$rowKey"
    val page = pickPage(HomeVariety.seed, rowId, weights)

    val picked = read(page)
    // Falls back only when page > 0, so page 0 is never read twice.
    val items = if (picked.isEmpty() && page > 0) read(0) else picked
    if (items.isEmpty()) return@coroutineScope null

    HomeSection(rowId, title, varyOrder(items, HomeVariety.seed, rowId))
}
