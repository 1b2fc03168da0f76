package com.dallevan.app.data.provider

import com.dallevan.app.data.model.ContentType

/**
 * Granular changes to the synced watchlist.
 */
sealed interface WatchlistChange {
    /** A title was added or updated. */
    data class Added(val item: SavedListItem) : WatchlistChange
    /** A title was removed. */
    data class Removed(
        val providerId: String,
        val contentId: String,
        val contentType: ContentType,
        val updatedAt: String,
    ) : WatchlistChange
}
