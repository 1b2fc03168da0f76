package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * A like or dislike on one title as exchanged with the backend. [value] is the wire form of the
 * feedback; [at] is an ISO-8601 instant.
 */
@Serializable
data class FeedbackDto(
    val itemId: String,
    val value: String,
    val title: String = "",
    val providerId: String = "",
    val contentType: String = "MOVIE",
    val posterUrl: String? = null,
    val at: String,
)
