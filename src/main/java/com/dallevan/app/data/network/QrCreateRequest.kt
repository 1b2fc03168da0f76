/*
 * Serializable request body identifying a device; name and platform are optional and default to
 * null.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QrCreateRequest(
    val deviceId: String,
    val deviceName: String? = null,
    val platform: String? = null,
)
