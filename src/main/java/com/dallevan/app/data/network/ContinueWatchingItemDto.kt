package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * One title on the Continue Watching row as the backend holds it: the last episode reached for
 * shows, with its position. [updatedAt] is an ISO-8601 instant.
 */
@Serializable
data class ContinueWatchingItemDto(
    val providerId: String,
    val contentId: String,
    val contentType: String,
    val title: String = "",
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updatedAt: String,
)
