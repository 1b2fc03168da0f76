package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * A title taken off "Picked for you" as exchanged with the backend. [key] is the picked-state key
 * (user|profile); [permanent] marks a dismissal that never returns, otherwise [removedAt] (epoch
 * millis) starts the cool-down.
 */
@Serializable
data class PickedDismissalDto(
    val key: String,
    val itemId: String,
    val removedAt: Long,
    val permanent: Boolean = false,
)
