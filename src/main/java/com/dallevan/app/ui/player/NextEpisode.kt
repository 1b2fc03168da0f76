package com.dallevan.app.ui.player

import com.dallevan.app.data.model.Season

/** Season/episode coordinates + title of one episode. */
data class NextEpisode(
  val season: Int,
  val episode: Int,
  val title: String,
)

/** Positions under this are not worth resuming from. */
private const val MIN_RESUME_MS = 5_000L

/** Past this share of the runtime an item counts as finished: no resume, and the next episode is offered. */
private const val FINISHED_FRACTION = 0.92

/**
 * The episode after [season]/[episode], walking flat across the seasons in order (specials,
 * season 0, left out). Null for a movie, an episode not in [seasons], or the last episode.
 */
internal fun nextEpisodeAfter(seasons: List<Season>, season: Int?, episode: Int?): NextEpisode? {
    if (season == null || episode == null) return null
    val flat = seasons.filter { it.seasonNumber > 0 }.sortedBy { it.seasonNumber }
        .flatMap { s -> s.episodes.sortedBy { it.episodeNumber } }
    val index = flat.indexOfFirst { it.seasonNumber == season && it.episodeNumber == episode }
    if (index < 0) return null
    return flat.getOrNull(index + 1)?.let { NextEpisode(it.seasonNumber, it.episodeNumber, it.title) }
}

/** True once playback is in the finishing stretch of an item that has a next episode. */
internal fun offerNextEpisode(positionMs: Long, durationMs: Long, hasNext: Boolean): Boolean =
    hasNext && durationMs > 0L && positionMs >= durationMs * FINISHED_FRACTION

/** True when [resumeMs] is past the first seconds and before the finishing stretch of [durationMs]. */
internal fun shouldOfferResume(resumeMs: Long, durationMs: Long): Boolean =
    resumeMs >= MIN_RESUME_MS && resumeMs < durationMs * FINISHED_FRACTION
