package com.dallevan.app.data.model

/**
 * One title as the app shows it. [providerId] is the provider the title came from;
 * null for items no provider owns (such as streaming-service tiles).
 */
data class Content(
    val id: String,
    val type: ContentType,
    val title: String,
    val description: String = "",
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val providerId: String? = null,
    val logoUrl: String? = null,
    val genres: List<Genre> = emptyList(),
    val runtimeMinutes: Int? = null,
    val ageRating: String? = null,
    val cast: List<String> = emptyList(),
    val directors: List<String> = emptyList(),
    /** ISO 8601 release date, when the add-on gives one. */
    val releaseDate: String? = null,
    /** The YouTube id of the title's trailer. */
    val trailerId: String? = null,
    val seasons: List<Season> = emptyList(),
    val watched: Boolean = false,
    val watchProgress: WatchProgress? = null,
    /** Why the title was picked for the user, shown under its card. */
    val recommendReason: String? = null,
) {
    /** The key the title is saved under in my list. */
    val storageId: String get() = id
}
