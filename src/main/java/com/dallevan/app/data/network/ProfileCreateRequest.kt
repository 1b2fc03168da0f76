/*
 * Serializable body for creating a profile; pin defaults to null when omitted.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileCreateRequest(
    val name: String,
    val avatar: String,
    val kind: String,
    val pin: String? = null,
)
