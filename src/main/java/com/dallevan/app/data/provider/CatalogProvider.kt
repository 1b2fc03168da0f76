package com.dallevan.app.data.provider

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.model.StreamLookup
import com.dallevan.app.data.model.StreamReport
import kotlinx.coroutines.flow.Flow

/**
 * Only the core catalog members are abstract. Stream reports, streaming services and anime support
 * have defaults (empty lists, false), so a provider overrides just what it offers.
 */
interface CatalogProvider {
    val id: String
    val name: String

    fun getHomeSections(): Flow<List<HomeSection>>

    suspend fun search(query: String, onPartial: ((List<Content>) -> Unit)? = null): List<Content>

    /** Full detail for [type]/[id] on this provider. */
    suspend fun getDetails(type: ContentType, id: String): Content

    /** Returns streams only. */
    suspend fun getStreams(
        type: ContentType,
        id: String,
        season: Int? = null,
        episode: Int? = null,
    ): List<Stream>

    /** Like [getStreams] but distinguishes a *source that answered with nothing*
     *  ([StreamLookup.None] — the response carried no streams) from a
     *  *source that couldn't be reached* ([StreamLookup.Failed]).
     *
     *  Default: derive from [getStreams] (a throw → [StreamLookup.Failed]). */
    suspend fun getStreamReport(
        type: ContentType,
        id: String,
        season: Int? = null,
        episode: Int? = null,
    ): StreamReport {
        // runCatching turns any throwable from getStreams into a Failed report instead of letting
        // it reach the caller.
        val result = runCatching { getStreams(type, id, season, episode) }
        return if (result.isSuccess) {
            // Cannot throw here because isSuccess was checked just above.
            val streams = result.getOrThrow()
            // An empty list means the source answered with nothing (None); otherwise Ok carries
            // the count, e.g. 3 streams → Ok(3).
            StreamReport(
                providerName = name,
                streams = streams,
                lookup = if (streams.isEmpty()) StreamLookup.None else StreamLookup.Ok(streams.size),
            )
        } else {
            // The exception is dropped and only a fixed message remains; providerName still names
            // the source so it can be reported.
            StreamReport(
                providerName = name,
                streams = emptyList(),
                lookup = StreamLookup.Failed("couldn't be reached"),
            )
        }
    }

    // ── Pagination + genre filtering ──

    /** Distinct genres available on this provider. */
    suspend fun getAvailableGenres(): List<String>

    /** A single home section filtered by a specific genre. */
    suspend fun getGenreSection(genre: String): HomeSection?

    /** Additional items of [type] for "View all". [page] selects the page;
     *  [genre] scopes by genre when set. */
    suspend fun getMoreItemsByType(
        type: ContentType,
        page: Int,
        genre: String? = null,
    ): List<Content>

    /** Paginated genre-filtered items for "View all" on genre rows. */
    suspend fun getMoreGenreItems(
        genre: String,
        page: Int,
    ): List<Content>

    /** Streaming services this provider has catalogs for. Empty by default. */
    fun streamingServices(): List<String> = emptyList()

    /** One service's items. [service] is a name returned by [streamingServices]. */
    suspend fun getServiceItems(service: String): List<Content> = emptyList()

    /** Paginated list behind a service section's "View all". */
    suspend fun getMoreServiceItems(
        page: Int,
        service: String,
    ): List<Content> = emptyList()

    /** Home sections for [type], scoped by [genre] when set ([genre] `null` = unfiltered). */
    suspend fun getSectionsByType(type: ContentType, genre: String? = null): List<HomeSection>

    /** Continue an anime catalog at [page]. */
    suspend fun getMoreAnimeItems(page: Int, genre: String? = null): List<Content> = emptyList()

    /** True when this provider has dedicated anime catalogs. */
    val hasAnime: Boolean get() = false

    /** The anime genres this provider offers. Empty when none. */
    fun animeGenres(): List<String> = emptyList()

    /** Items from an anime catalog, optionally filtered by [genre]. Empty by default. */
    suspend fun getAnimeItems(genre: String? = null): List<Content> = emptyList()

    /** Anime search. Returns empty list for non-anime providers. */
    val hasAnimeSearch: Boolean get() = false
    /**
     * The default ignores query and onPartial, matching hasAnimeSearch defaulting to false.
     */
    suspend fun searchAnime(query: String, onPartial: ((List<Content>) -> Unit)? = null): List<Content> = emptyList()
}
