/*
 * Kotlinx-serializable error payload: "error" is required, and "requestId" becomes null when
 * absent.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String,
    val requestId: String? = null,
)
