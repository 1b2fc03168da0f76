package com.dallevan.app.data.model

/**
 * How far a title has been watched: [fraction] of the runtime (0..1), and the episode
 * it stands at for shows (null for movies).
 */
data class WatchProgress(
    val fraction: Float,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
)
