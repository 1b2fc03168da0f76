/*
 * Turns an addon's catalogs into a flow of home sections emitted batch by batch: first a single
 * base row, then genre rows fetched in concurrent groups of HOME_BATCH_SIZE.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Named type for the flow lambda in `StremioAddonProvider.buildSectionsFlow`.
 * Builds the provider's progressive section flow (base row first, then
 * per-genre rows in batches of 8, each batch fetched concurrently via
 * `BatchAwaitAll`).
 */
internal class BuildSectionsFlow(

    private val catalogs: List<AddonCatalogDef>,

    private val provider: StremioAddonProvider,

    private val rowKeyPrefix: String,

) {

    fun build(): Flow<List<HomeSection>> = flow {

        // A catalog counts as non-genre unless its genre extra is marked required, so a catalog
        // with an optional genre can feed both the base row and genre rows.
        val nonGenreCatalogs = catalogs.filter { def ->

            def.extra.firstOrNull { it.name == "genre" }?.isRequired != true

        }

        // Null when no catalog qualifies, which adds no base batch; the title is the first catalog
        // name found, else the manifest name.
        val baseFetch: (suspend () -> HomeSection?)? =

            nonGenreCatalogs.takeIf { it.isNotEmpty() }?.let { base ->

                val title = base.firstNotNullOfOrNull { def -> def.name } ?: provider.manifest.name

                return@let suspend { BaseRowFetch(provider, base, title, rowKeyPrefix)() }

            }

        // Each genre row queries only catalogs whose genre options list that genre.
        val genreFetches = provider.declaredGenres(catalogs).map { genre ->

            val forGenre = catalogs.filter { def -> def.extra.firstOrNull { it.name == "genre" }?.options?.contains(genre) == true }

            suspend { GenreRowFetch(provider, forGenre, genre, rowKeyPrefix)() }

        }

        val batches = buildList {

            baseFetch?.let { add(listOf(it)) }

            // With a batch size of 8, 20 genres give batches of 8, 8 and 4.
            addAll(genreFetches.chunked(HOME_BATCH_SIZE))

        }

        batches.forEach { batch ->

            val sections = BatchAwaitAll(batch)().filterNotNull()

            // A batch whose rows all return null emits nothing, so collectors only receive
            // non-empty lists.
            if (sections.isNotEmpty()) emit(sections)

        }

    }

}
