package com.dallevan.app.data.feedback

import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.recommend.Feedback
import kotlinx.serialization.Serializable

/**
 * A stored feedback rating for one piece of content. [value] is the wire form
 * of a [Feedback]; [type] falls back to [ContentType.MOVIE] when [contentType]
 * is not a known [ContentType] name.
 */
@Serializable
data class FeedbackEntry(
    val value: String,
    val title: String,
    val at: String,
    val providerId: String,
    val contentType: String = "MOVIE",
    val posterUrl: String? = null,
    val synced: Boolean = false,
) {
    /**
     * Computed on each read and has no backing field, so only the wire string is serialized.
     */
    val feedback: Feedback? get() = Feedback.fromWire(value)

    /**
     * valueOf is case-sensitive and throws on unknown names; those read as MOVIE instead of
     * failing.
     */
    val type: ContentType get() = runCatching { ContentType.valueOf(contentType) }.getOrDefault(ContentType.MOVIE)
}
