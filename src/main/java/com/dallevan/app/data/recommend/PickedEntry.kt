package com.dallevan.app.data.recommend

import kotlinx.serialization.Serializable

/**
 * Serializable recommendation memory: [shown] and [dismissed] ids,
 * and [removedAt] holding a long value per id.
 */
@Serializable
data class PickedEntry(
    val dismissed: List<String> = emptyList(),
    val removedAt: Map<String, Long> = emptyMap(),
    val shown: List<String> = emptyList(),
)
