package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.StremioAddonClient
import com.dallevan.app.data.addon.toContent
import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.AddonCatalogExtra
import com.dallevan.app.data.model.AddonManifest
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.model.StreamLookup
import com.dallevan.app.data.model.StreamReport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.contentOrNull

internal const val PAGE_SIZE = 100

/** Max genre rows fanned out per catalog. */
private const val MAX_GENRE_ROWS = 30

/** Remembers the episode video ids of a non-IMDb series, keyed by
 *  `<season>:<episode>`, so later stream requests can replay them. */
fun rememberEpisodeIds(content: Content) {
    // IMDb series are skipped because streamRequestId builds their ids without a lookup.
    if (IMDB_ID.matches(content.id)) return
    val ids = content.seasons
        .flatMap { it.episodes }
        .filter { it.id.isNotBlank() }
        .associate { "${it.seasonNumber}:${it.episodeNumber}" to it.id }
    // A series with no non-blank ids leaves any earlier entry in place. A repeated season and
    // episode keeps the last id.
    if (ids.isNotEmpty()) episodeVideoIds[content.id] = ids
}

internal const val HOME_BATCH_SIZE = 8

private const val ANIME_TYPE = "anime"

internal val SUPPORTED_CATALOG_TYPES = setOf("movie", "series")

/**
 * Anchored, so only "tt" followed by digits matches. "tt1:1:2" does not.
 */
private val IMDB_ID = Regex("^tt\\d+$")

/** Id prefixes whose episode stream ids drop the season
 *  (`<id>:<episode>` rather than `<id>:<season>:<episode>`). */
private val EPISODE_ONLY_IDS = Regex("^(kitsu|mal|anilist|anidb):")

/** Episode video ids resolved from series metadata, keyed by series id and
 *  then by `<season>:<episode>`. The ids seen on the series screen are
 *  replayed verbatim when the player later asks for streams. */
private val episodeVideoIds = ConcurrentHashMap<String, Map<String, String>>()

/** The id to hand a stream add-on for an episode. IMDb ids keep Cinemeta's
 *  well-known shape; otherwise a remembered episode video id is used, and
 *  failing that Kitsu/MAL/AniList/AniDB ids drop the season while other ids
 *  use `<id>:<season>:<episode>`. */
fun streamRequestId(id: String, season: Int?, episode: Int?): String {
    // Without both numbers the id is passed on unchanged.
    if (season == null || episode == null) return id
    if (IMDB_ID.matches(id)) return "$id:$season:$episode"
    // Checked before the prefix rule, so a remembered id overrides it. IMDb ids never reach this
    // lookup.
    episodeVideoIds[id]?.get("$season:$episode")?.let { return it }
    // With season 1, episode 5: "kitsu:42" gives "kitsu:42:5", and "foo" gives "foo:1:5".
    return if (EPISODE_ONLY_IDS.containsMatchIn(id)) "$id:$episode"
    else "$id:$season:$episode"
}

fun clearEpisodeIds() = episodeVideoIds.clear()

/** The catalog's `genre` extra, if it ships one — used by the anime search's
 *  browse-the-anime-base fallback. */
internal fun AddonCatalogDef.genreExtra(): AddonCatalogExtra? =
    allExtras.firstOrNull { it.name == "genre" }

/** Usable anime: an anime catalog with no required extra other than `genre`. */
private val AddonCatalogDef.isUsableAnime: Boolean
    get() = type == ANIME_TYPE && allExtras.none { it.isRequired && it.name != "genre" }

/** Searchable anime: an anime catalog carrying a `search` extra and no
 *  required extra other than `search`. */
private val AddonCatalogDef.isSearchableAnime: Boolean
    get() = type == ANIME_TYPE &&
        allExtras.any { it.name == "search" } &&
        allExtras.none { it.isRequired && it.name != "search" }

/** Whether a manifest's `resources` list advertises the `stream` resource —
 *  the add-on's own declaration that it finds playable streams, rather than
 *  just metadata. Either bare (`"stream"`) or in long form
 *  (`{"name": "stream", "types": [...]}`) counts; other resource names don't.
 *  An empty list defaults to true (a permissive read on add-ons that omit it). */
fun manifestOffersStreams(resources: List<kotlinx.serialization.json.JsonElement>): Boolean {
    if (resources.isEmpty()) return true
    return resources.any { resource ->
        val name = when (resource) {
            is kotlinx.serialization.json.JsonPrimitive -> resource.contentOrNull
            is kotlinx.serialization.json.JsonObject ->
                (resource["name"] as? kotlinx.serialization.json.JsonPrimitive)
                    ?.contentOrNull
            else -> null
        }
        // The name must equal "stream" exactly, case included. A long-form entry without a string
        // name doesn't count.
        name == "stream"
    }
}

private fun String.isYear(): Boolean {
    val number = toIntOrNull() ?: return false
    // Bounds are inclusive. Non-numeric strings and those outside Int range are false.
    return number in 1900..2100
}

/** Round-robin across source lists so each contributes equally rather than
 *  the first list hogging the front of the row. */
internal fun <T> interleave(lists: List<List<T>>): List<T> {
    // A single list is returned itself, not copied.
    if (lists.size == 1) return lists[0]
    val out = ArrayList<T>()
    // [a1, a2, a3] and [b1] give a1, b1, a2, a3. No lists gives an empty result.
    val maxLen = lists.maxOfOrNull { it.size } ?: 0
    for (i in 0 until maxLen) {
        for (list in lists) if (i < list.size) out += list[i]
    }
    return out
}

/**
 * A catalog provider backed by one installed add-on at [manifestUrl]: home rows, browse pages,
 * search, details and streams all come from its catalogs and resources.
 */
class StremioAddonProvider(
    val manifestUrl: String,
    val manifest: AddonManifest,
    val client: StremioAddonClient = StremioAddonClient(),
) : CatalogProvider {
    override val id: String get() = manifest.id
    override val name: String get() = manifest.name

    /** Movie and series catalogs. */
    val supportedCatalogs: List<AddonCatalogDef> = manifest.catalogs.filter { it.type in SUPPORTED_CATALOG_TYPES }

    val animeCatalogs: List<AddonCatalogDef> = manifest.catalogs.filter { it.isUsableAnime }

    val animeSearchCatalogs: List<AddonCatalogDef> = manifest.catalogs.filter { it.isSearchableAnime }

    /** Service catalogs by service id, when this is a streaming-service add-on. */
    private val serviceCatalogs: Map<String, List<AddonCatalogDef>> =
        serviceCatalogsByService(streamingServiceCatalogs(supportedCatalogs))

    /** Anime catalogs to read: those offering [genre], or those that need none when null. */
    fun animeCatalogsFor(genre: String?): List<AddonCatalogDef> = animeCatalogs.filter { def ->
        if (genre == null) def.genreExtra()?.isRequired != true else def.offersGenre(genre)
    }

    /** The genres the catalogs offer, years left out, at most [MAX_GENRE_ROWS] per catalog. */
    fun declaredGenres(catalogs: List<AddonCatalogDef>): List<String> =
        catalogs.flatMap { def -> def.genreExtra()?.options.orEmpty().filterNot { it.isYear() }.take(MAX_GENRE_ROWS) }.distinct()

    private fun AddonCatalogDef.offersGenre(genre: String): Boolean = genreExtra()?.options?.contains(genre) == true

    private fun catalogsOf(type: ContentType): List<AddonCatalogDef> =
        supportedCatalogs.filter { it.type == stremioType(type) }

    /** Add-ons with Cinemeta's `top` catalogs get the varied rows (popular, new, top rated,
     *  genres); others one merged row per genre after their base row. */
    override fun getHomeSections(): Flow<List<HomeSection>> {
        val byId = { catalogId: String -> supportedCatalogs.filter { it.id == catalogId } }
        return if (byId("top").isEmpty()) BuildSectionsFlow(supportedCatalogs, this, "").build()
        else rankedHomeSections(byId)
    }

    private fun rankedHomeSections(byId: (String) -> List<AddonCatalogDef>): Flow<List<HomeSection>> = flow {
        val top = byId("top")
        val yearCatalogs = byId("year")
        val year = yearCatalogs.firstNotNullOfOrNull { def -> def.genreExtra()?.options?.firstOrNull { it.isYear() } }
        val rows = buildList<suspend () -> HomeSection?> {
            add { rankedHomeSectionsBase(top) }
            if (year != null) add { rankedHomeSectionsNew(yearCatalogs, year) }
            add { rankedTopRatedSection(byId) }
            declaredGenres(top).forEach { genre -> add { rankedGenreSection(top, genre) } }
        }
        rows.chunked(HOME_BATCH_SIZE).forEach { batch ->
            val sections = coroutineScope { rankedBatchAwait(this, batch) }.filterNotNull()
            if (sections.isNotEmpty()) emit(sections)
        }
    }

    /** Search this provider's catalogs in parallel, interleaving the results and dropping duplicate ids. */
    override suspend fun search(query: String, onPartial: ((List<Content>) -> Unit)?): List<Content> = coroutineScope {
        if (query.isBlank()) return@coroutineScope emptyList()
        val searchDefs = supportedCatalogs.filter { d -> d.extra.any { it.name == "search" } }
        if (searchDefs.isNotEmpty()) {
            val lock = Any()
            val answered = arrayOfNulls<List<Content>>(searchDefs.size)
            val deferred = searchDefs.mapIndexed { i, def ->
                async { searchCatalogFetch(query, def, answered, i, onPartial, lock) }
            }
            val merged = interleave(deferred.awaitAll()).distinctBy { it.id }
            if (merged.isNotEmpty()) return@coroutineScope merged
        }

        // No searchable catalogs or no search results: fetch the base catalogs whose "genre" is not required and filter by title locally.
        val baseDefs = supportedCatalogs.filter { d -> d.extra.firstOrNull { it.name == "genre" }?.isRequired != true }
        val baseDeferred = baseDefs.map { async { searchBaseCatalogFetch(it) } }
        interleave(baseDeferred.awaitAll()).distinctBy { it.id }
            .filter { it.title.contains(query, ignoreCase = true) }
    }

    override suspend fun getDetails(type: ContentType, id: String): Content =
        client.fetchMeta(manifestUrl, stremioType(type), id).toContent(this.id).also { rememberEpisodeIds(it) }

    /** Streams for the title, or for its episode when [season] and [episode] are given. */
    override suspend fun getStreams(type: ContentType, id: String, season: Int?, episode: Int?): List<Stream> =
        client.fetchStreams(manifestUrl, stremioType(type), streamRequestId(id, season, episode)).map { stream ->
            stream.copy(id = "${this.id}|${stream.url ?: stream.externalUrl ?: stream.infoHash ?: stream.name}", provider = name)
        }

    /** An add-on whose manifest offers no streams is reported as unsupported without a request. */
    override suspend fun getStreamReport(type: ContentType, id: String, season: Int?, episode: Int?): StreamReport =
        if (!manifestOffersStreams(manifest.resources)) StreamReport(name, emptyList(), StreamLookup.Unsupported)
        else super.getStreamReport(type, id, season, episode)

    /** Every genre option of the catalogs, years included. */
    override suspend fun getAvailableGenres(): List<String> =
        supportedCatalogs.flatMap { it.genreExtra()?.options.orEmpty() }.distinct()

    override suspend fun getGenreSection(genre: String): HomeSection? = coroutineScope {
        fetchMergedSection(supportedCatalogs.filter { it.offersGenre(genre) }, this@StremioAddonProvider, genre, genre, mapOf("genre" to genre))
    }

    override suspend fun getMoreItemsByType(type: ContentType, page: Int, genre: String?): List<Content> = coroutineScope {
        val defs = catalogsOf(type).filter { genre == null || it.offersGenre(genre) }
        readVariedSection(defs, page, if (genre != null) mapOf("genre" to genre) else emptyMap(), this@StremioAddonProvider)
    }

    override suspend fun getMoreGenreItems(genre: String, page: Int): List<Content> = coroutineScope {
        readVariedSection(supportedCatalogs.filter { it.offersGenre(genre) }, page, mapOf("genre" to genre), this@StremioAddonProvider)
    }

    override fun streamingServices(): List<String> = orderServices(serviceCatalogs.keys)

    override suspend fun getServiceItems(service: String): List<Content> = coroutineScope {
        val perCatalog = serviceCatalogs[service].orEmpty().map { async { fetchServiceCatalog(it) } }.awaitAll()
        interleave(perCatalog).distinctBy { it.id }
    }

    override suspend fun getMoreServiceItems(page: Int, service: String): List<Content> = coroutineScope {
        fetchPage(emptyMap(), page, serviceCatalogs[service].orEmpty(), this@StremioAddonProvider).distinctBy { it.id }
    }

    /** The type's rows: its base row and a row per genre, or the one row of [genre]. */
    override suspend fun getSectionsByType(type: ContentType, genre: String?): List<HomeSection> {
        val prefix = "${type.name}_"
        if (genre == null) return BuildSectionsFlow(catalogsOf(type), this, prefix).build().toList().flatten()
        val defs = catalogsOf(type).filter { it.offersGenre(genre) }
        return listOfNotNull(coroutineScope { fetchMergedSection(defs, this@StremioAddonProvider, prefix + genre, genre, mapOf("genre" to genre)) })
    }

    override suspend fun getMoreAnimeItems(page: Int, genre: String?): List<Content> = coroutineScope {
        readVariedSection(animeCatalogsFor(genre), page, if (genre != null) mapOf("genre" to genre) else emptyMap(), this@StremioAddonProvider)
    }

    override val hasAnime: Boolean get() = animeCatalogs.isNotEmpty()

    override fun animeGenres(): List<String> = animeCatalogs.flatMap { it.genreExtra()?.options.orEmpty() }.distinct()

    /**
     * Anime items from the addon's anime catalogs, optionally narrowed to [genre].
     *
     * Each catalog is fetched in parallel; a catalog that fails contributes nothing. The
     * results are interleaved and deduplicated by id.
     */
    override suspend fun getAnimeItems(genre: String?): List<Content> =
        coroutineScope {
            // A null genre sends no extras, so the catalogs are read unfiltered.
            val extra = if (genre != null) mapOf("genre" to genre) else emptyMap()
            val cells = animeCatalogsFor(genre).map { def ->
                async {
                    runCatching { client.fetchCatalog(manifestUrl, def.type, def.id, extra) }
                        .getOrNull()
                        ?.map { it.toContent(id) }
                        .orEmpty()
                }
            }
            val items = cells.awaitAll()
            val seen = HashSet<String>()
            interleave(items).filter { seen.add(it.id) }
        }

    override val hasAnimeSearch: Boolean get() = animeSearchCatalogs.isNotEmpty()

    override suspend fun searchAnime(query: String, onPartial: ((List<Content>) -> Unit)?): List<Content> =
        coroutineScope { searchAnimeResults(query, this@StremioAddonProvider, onPartial ?: {}) }
}

/** The add-on protocol's type name for [type]. */
internal fun stremioType(type: ContentType): String = if (type == ContentType.TV_SHOW) "series" else "movie"
