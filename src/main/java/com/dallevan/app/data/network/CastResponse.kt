/*
 * Decodes a list of cast entries, and a missing cast field becomes an empty list.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CastResponse(
    val cast: List<CastEntryDto> = emptyList(),
)
