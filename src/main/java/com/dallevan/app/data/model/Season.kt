package com.dallevan.app.data.model

/** One season of a show with its episodes. */
data class Season(
    val seasonNumber: Int,
    val episodes: List<Episode>,
) {
    /** Heading of the season; season 0 holds the specials. */
    val name: String get() = if (seasonNumber == 0) "Specials" else "Season $seasonNumber"
}
