package com.dallevan.app.data.streaming

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Genre
import com.dallevan.app.data.provider.isBlockedBy
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** The service the top-ten list is drawn from. */
const val TOP_TEN_SERVICE = "netflix"

/** How many titles the top-ten list shows. */
const val TOP_TEN_COUNT = 10

/** How many candidate titles the top-ten list is picked from. */
const val TOP_TEN_POOL = 30

/**
 * Interleaves shows and movies rank by rank (show first), skipping titles whose id
 * was already taken, until [limit] titles are collected or both lists run out.
 */
fun rankedPool(movies: List<Content>, shows: List<Content>, limit: Int): List<Content> =
    buildList {
        val seen = HashSet<String>()
        var rank = 0
        // The loop stops at the limit or when both lists are exhausted. getOrNull covers lists of
        // uneven length.
        while (size < limit && (rank < movies.size || rank < shows.size)) {
            // At each rank the show comes before the movie, and an id found in both lists is kept
            // only at its first position. For example, shows [A,B] and movies [C,A] give A,C,B.
            listOfNotNull(shows.getOrNull(rank), movies.getOrNull(rank)).forEach { title ->
                if (size < limit && seen.add(title.id)) add(title)
            }
            rank++
        }
    }

/** The first ten titles of [rankedPool]. */
fun topTen(movies: List<Content>, shows: List<Content>): List<Content> =
    rankedPool(movies, shows, TOP_TEN_COUNT)

/**
 * Picks up to [count] titles from [pool] that are not blocked by [blocked]. The pool
 * is checked in windows of [count] titles, resolving each window's genres in parallel.
 * Returns fewer than [count] titles when the pool runs out.
 */
suspend fun pickUnblocked(
    pool: List<Content>,
    blocked: Set<String>,
    genresOf: suspend (Content) -> List<Genre>,
    count: Int,
): List<Content> = buildList {
    var offset = 0
    while (offset < pool.size && size < count) {
        val window = pool.subList(offset, minOf(offset + count, pool.size))
        val resolvedGenres = coroutineScope {
            // A failed lookup becomes null instead of failing the whole window.
            window.map { item -> async { runCatching { genresOf(item) }.getOrNull() } }.awaitAll()
        }
        window.forEachIndexed { index, item ->
            if (size >= count) return@forEachIndexed
            // Fall back to the item's own genres when the lookup failed.
            val withGenres = item.copy(genres = resolvedGenres[index] ?: item.genres)
            // The original item is kept, not the copy with resolved genres.
            if (!isBlockedBy(withGenres, blocked)) add(item)
        }
        // For example, with a pool of 30 and a count of 10, at most three windows are checked, and
        // checking stops once ten titles are kept.
        offset += count
    }
}
