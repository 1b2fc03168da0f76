package com.dallevan.app.data.addon

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Genre
import com.dallevan.app.data.model.Season
import kotlinx.serialization.Serializable

/** A title as an add-on sends it: a catalog preview, or a full meta with its [videos]. */
@Serializable
data class StremioMeta(
    val id: String,
    val type: String = "movie",
    val name: String = "",
    val poster: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val releaseInfo: String? = null,
    /** ISO 8601 release date. */
    val released: String? = null,
    val imdbRating: String? = null,
    val genres: List<String>? = null,
    val genre: List<String>? = null,
    val runtime: String? = null,
    val cast: List<String> = emptyList(),
    val director: List<String> = emptyList(),
    val trailerStreams: List<StremioTrailerStream> = emptyList(),
    val trailers: List<StremioTrailer> = emptyList(),
    val videos: List<StremioVideo> = emptyList(),
)

/** A trailer as a stream: its YouTube id. */
@Serializable
data class StremioTrailerStream(val ytId: String? = null)

/** A trailer's [source] (a YouTube id) and its [type] ("Trailer", "Clip" ...). */
@Serializable
data class StremioTrailer(val source: String? = null, val type: String? = null)

/** One episode of a series meta. */
@Serializable
data class StremioVideo(
    val id: String = "",
    val title: String? = null,
    val name: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val overview: String? = null,
    val thumbnail: String? = null,
)

/** The title as the app shows it, owned by [providerId]; videos with a season and episode become seasons. */
fun StremioMeta.toContent(providerId: String): Content = Content(
    id = id,
    type = if (type == "movie") ContentType.MOVIE else ContentType.TV_SHOW,
    title = name,
    description = description.orEmpty(),
    posterUrl = poster,
    backdropUrl = background,
    year = releaseInfo?.take(4)?.toIntOrNull(),
    rating = imdbRating?.toDoubleOrNull(),
    providerId = providerId,
    logoUrl = logo,
    genres = (genres ?: genre).orEmpty().map { Genre(it) },
    runtimeMinutes = runtime?.takeWhile { it.isDigit() }?.toIntOrNull(),
    cast = cast,
    directors = director,
    releaseDate = released,
    trailerId = trailerStreams.firstNotNullOfOrNull { it.ytId } ?: trailers.firstOrNull { it.type == "Trailer" }?.source,
    seasons = videos.filter { it.season != null && it.episode != null }
        .groupBy { it.season!! }.toSortedMap()
        .map { (season, eps) ->
            Season(season, eps.sortedBy { it.episode }.map {
                Episode(it.id, season, it.episode!!, it.title ?: it.name ?: "Episode ${it.episode}", it.overview.orEmpty(), thumbnailUrl = it.thumbnail)
            })
        },
)
