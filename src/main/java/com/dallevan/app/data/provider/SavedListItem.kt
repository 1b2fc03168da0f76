package com.dallevan.app.data.provider

import com.dallevan.app.data.model.ContentType
import kotlinx.serialization.Serializable

/**
 * One title on my list. [watched] marks a title the user finished (set by the watched backfill
 * and by marking it watched); [addedAt] is an ISO-8601 instant.
 */
@Serializable
data class SavedListItem(
    val contentId: String,
    val providerId: String,
    val contentType: ContentType,
    val title: String,
    val posterUrl: String? = null,
    val watched: Boolean = false,
    val addedAt: String,
) {
    /** The key the title is saved under, the same as [com.dallevan.app.data.model.Content.storageId]. */
    val id: String get() = contentId
}
