/*
 * Fetches the signed-in user's playback history page by page, keeps only movie and TV entries with
 * a parseable watch time, scopes them with afterReset to the stored stats reset time, and computes
 * stats from what remains. Paging stops on a short page, or after MAX_PAGES full pages, when the
 * result is flagged as truncated.
 */
package com.dallevan.app.data.stats

import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.network.PlaybackProgressApiClient
import java.io.IOException
import java.time.Instant

class WatchStatsRepository(
    private val authRepository: AuthRepository,
    private val statsResetRepository: StatsResetRepository,
) {
    private val client = PlaybackProgressApiClient("https://streaming-backend.example")

    suspend fun load(): LoadedStats {
        // The session is refreshed before the token is read, so a session that cannot be refreshed
        // fails here as "Not signed in".
        if (!authRepository.ensureFreshSession()) throw IOException("Not signed in")
        val token = authRepository.getCurrentSession()?.accessToken
            ?: throw IOException("Not signed in")
        val items = mutableListOf<HistoryItem>()
        var cursor: String? = null
        var truncated = false
        var pages = 0
        do {
            val page = client.getHistory(token, limit = PAGE, cursor = cursor)
            for (entry in page.items) {
                if (entry.contentType != "MOVIE" && entry.contentType != "TV_SHOW") continue
                // An entry whose watchedAt is not an ISO-8601 instant is skipped rather than
                // failing the whole load.
                val watchedAtMs = runCatching { Instant.parse(entry.watchedAt).toEpochMilli() }
                    .getOrNull() ?: continue
                items += HistoryItem(
                    providerId = entry.providerId,
                    contentId = entry.contentId,
                    isMovie = entry.contentType == "MOVIE",
                    positionMs = entry.positionMs,
                    durationMs = entry.durationMs,
                    completed = entry.completed,
                    watchedAtMs = watchedAtMs,
                    markedManually = entry.markedManually,
                    title = entry.title,
                    posterUrl = entry.posterUrl,
                )
            }
            // A short page is the real end. A cursor that never closes hits
            // the safety valve: the result is partial, and that is flagged
            // rather than counted up silently.
            if (page.items.size < PAGE) break
            // The next request resumes from the last entry's raw watchedAt string.
            cursor = page.items.last().watchedAt
            // With 25 full pages in a row, pages reaches 25 and the loop ends after 5000 fetched
            // entries with truncated set.
            truncated = ++pages >= MAX_PAGES
        } while (!truncated)
        // The reset time is read once, after all pages are fetched.
        val scoped = afterReset(items, statsResetRepository.resetAtMs.value)
        return LoadedStats(computeStats(scoped), truncated = truncated)
    }

    private companion object {
        const val PAGE = 200
        const val MAX_PAGES = 25
    }
}
