package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef
import com.dallevan.app.data.model.AddonCatalogExtra
import com.dallevan.app.data.model.Content
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.contentOrNull

private const val PAGE_SIZE = 100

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

private const val HOME_BATCH_SIZE = 8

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
