package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * One row of the watch history. Season and episode are null for movies; [watchedAt] is an
 * ISO-8601 instant and pages the history (rows come newest first).
 */
@Serializable
data class WatchHistoryEntryDto(
    val providerId: String,
    val contentId: String,
    val contentType: String,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val completed: Boolean = false,
    val watchedAt: String,
    val markedManually: Boolean = false,
    val title: String = "",
    val posterUrl: String? = null,
)
