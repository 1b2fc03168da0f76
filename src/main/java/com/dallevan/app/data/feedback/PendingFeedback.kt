package com.dallevan.app.data.feedback

import com.dallevan.app.data.network.FeedbackDto
import kotlinx.serialization.Serializable

/**
 * A feedback call that is still waiting to be sent, kept as a plain serializable snapshot.
 */
@Serializable
internal data class PendingFeedback(
    val clear: Boolean,
    val dto: FeedbackDto,
)
