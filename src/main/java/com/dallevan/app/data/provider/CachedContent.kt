/*
 * Converts home titles to and from a flat serializable record for the home cache file, keeping
 * only the fields listed here.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Genre
import kotlinx.serialization.Serializable

/**
 * The part of a [Content] the cached home shows. Property names are serialized keys.
 */
@Serializable
internal data class CachedContent(
    val id: String,
    val type: String,
    val title: String,
    val description: String = "",
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val providerId: String? = null,
    val genres: List<String> = emptyList(),
) {
    /**
     * A type string this build doesn't know falls back to MOVIE instead of failing, so an old
     * cache still loads; genres are rebuilt from their names.
     */
    fun toContent(): Content = Content(
        id = id,
        type = runCatching { ContentType.valueOf(type) }.getOrDefault(ContentType.MOVIE),
        title = title,
        description = description,
        posterUrl = posterUrl,
        backdropUrl = backdropUrl,
        year = year,
        rating = rating,
        providerId = providerId,
        logoUrl = logoUrl,
        genres = genres.map(::Genre),
    )
}

/**
 * Arguments are positional and follow CachedContent's constructor order, so reordering its
 * properties would shift values here; genres keep only their names.
 */
internal fun Content.toCached(): CachedContent = CachedContent(
    id, type.name, title, description, posterUrl, backdropUrl, logoUrl, year, rating, providerId, genres.map { it.name },
)
