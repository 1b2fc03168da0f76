/*
 * Kotlinx-serializable wrapper that maps an "items" key to a list of ContinueWatchingItemDto.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ContinueWatchingListResponse(
    val items: List<ContinueWatchingItemDto>,
)
