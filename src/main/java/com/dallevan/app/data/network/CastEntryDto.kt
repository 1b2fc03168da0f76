/*
 * Holds one cast member decoded from JSON, where only name must be present.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CastEntryDto(
    val name: String,
    val character: String? = null,
    val photo: String? = null,
)
