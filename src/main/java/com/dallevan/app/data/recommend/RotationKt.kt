@file:JvmName("RotationKt")

package com.dallevan.app.data.recommend

import kotlin.math.pow

// mulberry32-style generator in 32-bit int math: each round adds 0x6D2B79F5,
// then xors/multiplies, returning an unsigned value scaled by 1/2³² into [0, 1).
fun seededRandom(seed: Int): () -> Double {
    var state = seed
    return {
        // Int addition wraps on overflow, which keeps every step in 32-bit arithmetic.
        var c = state + 0x6D2B79F5
        // The closure holds the state, so each call moves it on. The same seed always replays the
        // same sequence.
        state = c
        c = (c xor (c ushr 15)) * (c or 1)
        c = (c + ((c xor (c ushr 7)) * (c or 0x3D))) xor c
        // Masking to 32 bits reads the result as unsigned, in [0, 2³²). Dividing by 2³² therefore
        // stays below 1.
        val unsigned = (c xor (c ushr 14)).toLong() and 0xFFFFFFFFL
        unsigned / 4_294_967_296.0
    }
}

// Compose a page without turning the whole page into one genre.
//
// The strongest recommendations (the anchors) stay in place. Additional slots
// are filled by choosing a genre by its share, discounted by how often it
// already appears, and drawing a candidate from that genre's pool.
//
// With a seed, the draw inside a genre is a weighted random choice that
// discounts previously shown picks; without one, the best candidate wins.
fun <T : ComposePick> compose(
    sortedByScore: List<T>,
    limit: Int,
    shares: Map<String, Double> = emptyMap(),
    anchors: Int = 5,
    floor: Double = 0.6,
    repeatWeight: Double = 0.15,
    previous: Set<String> = emptySet(),
    seed: Int? = null,
): List<T> {
    // When every candidate would be an anchor anyway, the input is returned in its own order.
    if (sortedByScore.size <= minOf(anchors, limit)) return sortedByScore.take(limit)

    val rng = seed?.let { seededRandom(it) }
    val head = sortedByScore.take(minOf(anchors, limit)).toMutableList()
    val taken = head.map { it.id }.toHashSet()
    val genreCounts = HashMap<String, Int>()
    for (item in head) item.genre?.let { genreCounts[it] = (genreCounts[it] ?: 0) + 1 }

    // Untagged and non-positive picks never enter the genre draw. They can reach the page only
    // through the tail fill.
    val remaining = sortedByScore
        .filter { it.id !in taken && it.genre != null && it.score > 0 }
        .groupByTo(LinkedHashMap()) { it.genre!! }
    // Top positive score per genre, the benchmark for that genre's quality floor.
    val topByGenre = HashMap<String, Double>()
    // getOrPut keeps the first score seen, which is the top one only because the input is sorted
    // by score.
    for (item in sortedByScore) item.genre?.takeIf { item.score > 0 }
        ?.let { g -> topByGenre.getOrPut(g) { item.score } }

    // If too few genre-tagged movies remain, the best untaken leftovers fill
    // the tail below. This keeps the page full.
    while (head.size < limit) {
        // Genres with the highest share per existing appearance go first; ties
        // fall to the larger share, then to the genre name.
        val pick = remaining.entries
            .filter { it.value.isNotEmpty() }
            .map { (name, _) ->
                name to (shares[name] ?: 0.0) / ((genreCounts[name] ?: 0) * 2 + 1)
            }
            .sortedWith(compareByDescending<Pair<String, Double>> { it.second }
                .thenByDescending { shares[it.first] ?: 0.0 }
                .thenBy { it.first })
            .firstNotNullOfOrNull { (name, _) ->
                drawFrom(topByGenre, rng, previous, repeatWeight, floor, remaining.getValue(name))
            } ?: break
        head += pick
        taken += pick.id
        // The count divides the share as share / (count·2+1). A share of 0.4 ranks 0.4 with no
        // appearances, about 0.133 after one and 0.08 after two.
        pick.genre?.let { g ->
            genreCounts[g] = (genreCounts[g] ?: 0) + 1
            // Removing the drawn pick keeps it from being drawn again, and an emptied pool drops
            // out of the next ranking.
            remaining[g] = remaining.getValue(g).filter { it.id != pick.id }.toMutableList()
        }
    }
    for (item in sortedByScore) {
        if (head.size >= limit) break
        if (item.id !in taken) {
            head += item
            taken += item.id
        }
    }
    return head
}

// Only candidates scoring at least `floor` times the genre's top score qualify.
// Without a generator the first of them wins; with one, a weighted draw favours
// higher scores and discounts previously shown picks by `repeatWeight`.
private fun <T : ComposePick> drawFrom(
    top: Map<String, Double>,
    rng: (() -> Double)?,
    previous: Set<String>,
    repeatWeight: Double,
    floor: Double,
    pool: List<T>,
): T? {
    val first = pool.firstOrNull() ?: return null
    val topScore = top[first.genre ?: ""] ?: first.score
    // With a top score of 10 and a floor of 0.6, only scores of 6 or more qualify.
    val eligible = pool.filter { it.score >= topScore * floor }
    if (eligible.isEmpty()) return null
    // The pool keeps score order, so its first eligible item is its best.
    if (rng == null) return eligible.first()
    var best = eligible.first()
    // Keys are never negative, so the first item always replaces this start value.
    var bestKey = -1.0
    for (item in eligible) {
        // A previously shown pick at 0.8 of the top weighs 0.64 × 0.15 = 0.096. The 1e-6 floor
        // keeps 1/weight finite.
        val weight = maxOf(1e-6, (item.score / topScore).pow(2) * (if (item.id in previous) repeatWeight else 1.0))
        // Weighted draw via Efraimidis–Spirakis: argmax(u^(1/w)) selects
        // probability proportional to w.
        val key = rng().pow(1 / weight)
        if (key > bestKey) {
            best = item
            bestKey = key
        }
    }
    return best
}
