package com.dallevan.app.data.feedback

import com.dallevan.app.data.model.ContentType

/** The content that feedback is given on. */
data class FeedbackTarget(
    val itemId: String,
    val title: String,
    val providerId: String?,
    val type: ContentType? = null,
    val posterUrl: String? = null,
)
