package com.dallevan.app.data.sync

import kotlinx.serialization.Serializable

/**
 * A queued Continue Watching removal.
 */
@Serializable
internal data class PendingContinueWatchingRemoval(
    val providerId: String,
    val contentId: String,
    val contentType: String,
    val updatedAt: String,
)
