package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Bir bölüm için tüm katalogları PARALEL çeker, [interleave] ile sıra-dağılımlı
 * birleştirir, ID'ye göre tekilleştirir ve bölüm üretir. Öğe yoksa null döner.
 */
internal suspend fun CoroutineScope.fetchMergedSection(
    catalogDefs: List<AddonCatalogDef>,
    provider: StremioAddonProvider,
    rowKey: String,
    title: String,
    extra: Map<String, String>,
): HomeSection? {
    // awaitAll returns results in the order of catalogDefs, so each catalog's list keeps its
    // position when interleaved.
    val perCatalog = catalogDefs.map { def ->
        async {
            // Hata veren katalog boş liste olarak sayılır
            runCatching {
                provider.client.fetchCatalog(provider.manifestUrl, def.type, def.id, extra)
            }.getOrNull()?.map { it.toContent(provider.id) }.orEmpty()
        }
    }.awaitAll()
    // distinctBy keeps the first occurrence, so a duplicate ID stays where it first appears in the
    // interleaved order.
    val items = interleave(perCatalog).distinctBy { it.id }
    // If every catalog fails or returns nothing, no empty row is produced.
    if (items.isEmpty()) return null
    // The manifest id prefix keeps equal row keys from different addons apart, e.g. "m1_top".
    return HomeSection("${provider.manifest.id}_${rowKey}", title, items)
}
