/*
 * Carries a watch history entry and an optional continue-watching item.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * Absent continueWatching decodes to null via its default.
 */
@Serializable
data class WatchProgressResponse(
    val historyEntry: WatchHistoryEntryDto,
    val continueWatching: ContinueWatchingItemDto? = null,
)
