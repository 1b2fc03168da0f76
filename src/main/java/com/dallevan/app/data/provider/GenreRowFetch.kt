/*
 * Fetches one genre row by merging the given catalogs' results into a section titled with the
 * genre.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.coroutineScope

/** Named type for the lambdas `BuildSectionsFlow` builds per genre row. */
internal class GenreRowFetch(

    private val provider: StremioAddonProvider,

    private val catalogsForGenre: List<AddonCatalogDef>,

    private val genre: String,

    private val rowKeyPrefix: String,

) {

    suspend operator fun invoke(): HomeSection? = coroutineScope {

        // The genre is sent as the "genre" extra param and appended to the prefix for the row key,
        // so prefix "abc" and genre "Drama" give "abcDrama".
        fetchMergedSection(catalogsForGenre, provider, rowKeyPrefix + genre, genre, mapOf("genre" to genre))
    }

}
