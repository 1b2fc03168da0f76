/*
 * Fetches the base home row by merging the given non-genre catalogs into one section through
 * fetchMergedSection, titled with the supplied title.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.coroutineScope

/** Named type for the lambda `BuildSectionsFlow` builds for the base row. */
internal class BaseRowFetch(

    private val provider: StremioAddonProvider,

    private val baseCatalogs: List<AddonCatalogDef>,

    private val title: String,

    private val rowKeyPrefix: String,

) {

    suspend operator fun invoke(): HomeSection? = coroutineScope {

        // An empty extra map means no genre filter is sent, and the row key is the prefix plus
        // "base".
        fetchMergedSection(baseCatalogs, provider, rowKeyPrefix + "base", title, emptyMap())
    }

}
