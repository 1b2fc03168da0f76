@file:JvmName("EpisodeHistoryRepositoryKt")

package com.dallevan.app.data.history

import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Season
import com.dallevan.app.data.network.WatchHistoryEntryDto
import kotlin.ranges.coerceIn

fun episodeKey(season: Int, episode: Int): String = "$season:$episode"

/** Derive per-episode watched status for one show from the raw history rows. */
fun episodeStatuses(
    rows: List<WatchHistoryEntryDto>,
    providerId: String,
    contentId: String,
): Map<String, EpisodeStatus> {
    val out = HashMap<String, EpisodeStatus>()
    // History comes newest first; walking it oldest first lets a newer row for the same episode
    // overwrite an older one.
    for (e in rows.asReversed()) {
        val s = e.seasonNumber
        val ep = e.episodeNumber
        if (e.providerId != providerId || e.contentId != contentId || s == null || ep == null) continue
        val k = episodeKey(s, ep)
        if (e.completed) {
            out[k] = EpisodeStatus(watched = true, fraction = 1f)
        } else if (e.durationMs > 0 && e.positionMs > 0) {
            // E.g. 1,800,000 of 2,700,000 ms gives about 0.67, and overshoot clamps to 1. A zero
            // position or duration adds nothing.
            out[k] = EpisodeStatus(false, (e.positionMs.toFloat() / e.durationMs).coerceIn(0f, 1f))
        }
    }
    return out
}

/**
 * The next episode after the most recently watched one, walking flat across
 * seasons in order. Null when nothing is watched yet or the show is finished.
 */
fun nextEpisodeAfterWatched(
    seasons: List<Season>,
    statuses: Map<String, EpisodeStatus>,
): Episode? {
    // Season 0 is left out of the walk.
    val flat = seasons
        .filter { it.seasonNumber > 0 }
        .sortedBy { it.seasonNumber }
        .flatMap { s -> s.episodes.sortedBy { it.episodeNumber } }
    // Last watched = walk from the end and take the first watched episode.
    val lastWatchedIdx = flat.indexOfLast { statuses[episodeKey(it.seasonNumber, it.episodeNumber)]?.watched == true }
    if (lastWatchedIdx < 0) return null
    // Null when the last watched episode is the final one.
    return flat.getOrNull(lastWatchedIdx + 1)
}
