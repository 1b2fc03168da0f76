package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Bir sayfadaki öğeleri katalogları PARALEL çekip [interleave] ile birleştirerek döndürür.
 *
 * Sayfa ofseti `skip = page * 100` olarak her katalog isteğine eklenir; hata veren
 * katalog boş liste olarak sayılır.
 */
internal suspend fun CoroutineScope.fetchPage(
    extra: Map<String, String>,
    page: Int,
    catalogDefs: List<AddonCatalogDef>,
    provider: StremioAddonProvider,
): List<Content> {
    // The plus replaces any existing "skip" in extra; page 2 gives skip "200". Every catalog gets
    // it, whether or not it declares skip.
    val pageExtra = extra + ("skip" to (page * PAGE_SIZE).toString())
    val perCatalog = catalogDefs.map { def ->
        async {
            runCatching {
                provider.client.fetchCatalog(provider.manifestUrl, def.type, def.id, pageExtra)
            }.getOrNull()?.map { it.toContent(provider.id) }.orEmpty()
        }
    }.awaitAll()
    // IDs are not deduplicated here, so repeats across catalogs remain.
    return interleave(perCatalog)
}
