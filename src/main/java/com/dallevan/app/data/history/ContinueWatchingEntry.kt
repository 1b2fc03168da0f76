package com.dallevan.app.data.history

import com.dallevan.app.data.model.ContentType
import kotlinx.serialization.Serializable

/**
 * One title on the Continue Watching row: for shows, the episode reached. [updatedAtMs] is when
 * the position was written (epoch millis).
 */
@Serializable
data class ContinueWatchingEntry(
    val providerId: String,
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long,
)
