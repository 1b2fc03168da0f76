/*
 * Holds three string lists that default to empty. Callers can pick one list by Category or check
 * whether any list has an entry.
 */
package com.dallevan.app.data.recommend

/** Cached genre / director / cast features. */
public data class Features(
    val genres: List<String> = emptyList(),
    val directors: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
) {
    /**
     * The when has no else branch, so a new Category value will not compile until it is mapped
     * here.
     */
    public fun list(category: Category): List<String> = when (category) {
        Category.GENRE -> genres
        Category.DIRECTOR -> directors
        Category.CAST -> cast
    }

    public val hasAny: Boolean
        get() = genres.isNotEmpty() || directors.isNotEmpty() || cast.isNotEmpty()
}
