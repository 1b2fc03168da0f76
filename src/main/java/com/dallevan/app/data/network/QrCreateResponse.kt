/*
 * Serializable response with a token, activation URL and expiry, all required strings without
 * defaults.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QrCreateResponse(
    val token: String,
    val activationUrl: String,
    val expiresAt: String,
)
