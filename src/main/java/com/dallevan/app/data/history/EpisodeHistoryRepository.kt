/*
 * Gathers the signed-in user's watch history and turns it into per-episode statuses for one show.
 * statuses refreshes the session, then pages backward through history, using the last row's
 * watchedAt as the cursor for the next request. It hands every collected row to episodeStatuses.
 */
package com.dallevan.app.data.history

import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.network.WatchHistoryEntryDto
import java.io.IOException

/**
 * Fetches the user's watch history page by page and derives per-episode
 * statuses for one show.
 */
class EpisodeHistoryRepository(
    private val authRepository: AuthRepository,
) {
    private val client = PlaybackProgressApiClient("https://api.streaming.example")

    suspend fun statuses(providerId: String, contentId: String): Map<String, EpisodeStatus> {
        if (!authRepository.ensureFreshSession()) throw IOException("Not signed in")
        // The refresh above must come first so this token comes from the refreshed session.
        val accessToken = authRepository.getCurrentSession()?.accessToken ?: throw IOException("Not signed in")
        val all = ArrayList<WatchHistoryEntryDto>()
        var before: String? = null
        // The loop caps reading at 25 pages of 200, so at most 5,000 rows. If the final page is
        // full, reading stops there anyway.
        repeat(MAX_PAGES) {
            val page = client.getHistory(accessToken, PAGE, before).items
            all.addAll(page)
            // A short page means there is no older history left.
            if (page.size < PAGE) return episodeStatuses(all, providerId, contentId)
            before = page.last().watchedAt
        }
        return episodeStatuses(all, providerId, contentId)
    }

    private companion object {
        const val PAGE = 200
        const val MAX_PAGES = 25
    }
}
