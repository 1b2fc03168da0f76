package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.Content

/**
 * Named type for the per-catalog lambda inside
 * `StremioAddonProvider.fetchMergedSection`, which fetches one catalog's
 * items with the given extra params and maps them to [Content]; a failed
 * fetch yields an empty list.
 */
internal class PerCatalogItems(

    private val provider: StremioAddonProvider,

    private val catalogDef: AddonCatalogDef,

    private val extra: Map<String, String>,

) {

    suspend operator fun invoke(): List<Content> =

        runCatching {

            // Any thrown error, cancellation included, becomes an empty list, so one failing
            // catalog leaves the rest of the merged row.
            provider.client.fetchCatalog(provider.manifestUrl, catalogDef.type, catalogDef.id, extra)

        }.getOrNull()?.map { it.toContent(provider.id) }.orEmpty()

}
