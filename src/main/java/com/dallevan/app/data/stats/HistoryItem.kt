package com.dallevan.app.data.stats

/**
 * One restorable history entry (continue watching / completed marker).
 */
data class HistoryItem(
    val providerId: String,
    val contentId: String,
    val isMovie: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val watchedAtMs: Long,
    val markedManually: Boolean = false,
    // Display metadata.
    val title: String = "",
    val posterUrl: String? = null,
)
