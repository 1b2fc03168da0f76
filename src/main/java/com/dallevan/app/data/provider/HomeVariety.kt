package com.dallevan.app.data.provider

import kotlin.random.Random

/**
 * Keeps the home rows from looking the same on every start: a seed drawn once per app session
 * picks each row's catalog page and shuffles its order, the same way for the whole session.
 */
object HomeVariety {
    val seed: Long = Random.nextLong()

    /** Relative odds of reading page 0, 1, 2 ... of a row's catalogs. */
    val PAGE_WEIGHTS = listOf(6, 3, 1)

    /** The "New" row stays on its first pages. */
    val NEW_PAGE_WEIGHTS = listOf(3, 1)
}

/** The page index drawn from [weights] for [rowId]; the same for the same seed and row. */
fun pickPage(seed: Long, rowId: String, weights: List<Int>): Int {
    var roll = Random(seed xor rowId.hashCode().toLong()).nextInt(weights.sum().coerceAtLeast(1))
    weights.forEachIndexed { page, weight ->
        if (roll < weight) return page
        roll -= weight
    }
    return 0
}

/** [items] shuffled within runs of ten, so a row keeps its rough ranking; stable for a seed and row. */
fun <T> varyOrder(items: List<T>, seed: Long, rowId: String): List<T> {
    val random = Random(seed + rowId.hashCode())
    return items.chunked(10).flatMap { it.shuffled(random) }
}
