package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Bir bölümün katalog öğelerini verilen extralarla PARALEL çeker
 * (isteğe bağlı `skip` ofsetiyle); ID'ye göre tekilleştirilmiş liste döner.
 *
 * `skip` yalnız `page > 0` ise ve katalog `skip` extrasını destekliyorsa eklenir.
 */
internal suspend fun CoroutineScope.readVariedSection(
    catalogDefs: List<AddonCatalogDef>,
    page: Int,
    extra: Map<String, String>,
    provider: StremioAddonProvider,
): List<Content> {
    val perCatalog = catalogDefs.map { def ->
        async {
            // Page 0 sends extra unchanged. Catalogs without a declared skip get the same unpaged
            // request on every page. Page 3 gives skip "300".
            val pageExtra = if (page > 0 && def.extra.any { it.name == "skip" }) {
                extra + ("skip" to (page * PAGE_SIZE).toString())
            } else extra
            // A failed fetch becomes an empty list inside its own async, so awaitAll does not
            // throw.
            runCatching {
                provider.client.fetchCatalog(provider.manifestUrl, def.type, def.id, pageExtra)
            }.getOrNull()?.map { it.toContent(provider.id) }.orEmpty()
        }
    }.awaitAll()
    // distinctBy keeps the first occurrence in interleaved order.
    return interleave(perCatalog).distinctBy { it.id }
}
