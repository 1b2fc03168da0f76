package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * A single playback-outcome sample.
 */
@Serializable
data class PlaybackOutcomeDto(
    val engine: String,
    val deviceModel: String? = null,
    val resolution: String? = null,
    val codec: String? = null,
    val hdr: String? = null,
    val startMs: Long? = null,
    val watchedMs: Long,
    val outcome: String,
    val errorKind: String? = null,
    val sourcesTried: Int = 1,
)
