package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * Paginated catalog of streaming titles response.
 *
 * @property available Whether the catalog data is available.
 * @property items One page of streaming titles.
 * @property page Current page number (1-based).
 * @property totalPages Total number of pages available.
 */
@Serializable
data class StreamingTitlesResponse(
    val available: Boolean = false,
    val items: List<StreamingTitleDto> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 0
)
