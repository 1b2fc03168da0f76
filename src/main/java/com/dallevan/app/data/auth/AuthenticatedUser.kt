/*
 * Serializable record of a user's id, email and optional display name.
 */
package com.dallevan.app.data.auth

import kotlinx.serialization.Serializable

/**
 * displayName defaults to null, so input without it still decodes.
 */
@Serializable
data class AuthenticatedUser(
    val id: String,
    val email: String,
    val displayName: String? = null,
)
