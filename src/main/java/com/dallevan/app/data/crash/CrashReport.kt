package com.dallevan.app.data.crash

import kotlinx.serialization.Serializable

/**
 * A crash/error report describing the app's own failure.
 */
@Serializable
data class CrashReport(
    val platform: String,
    val appVersion: String,
    val deviceModel: String?,
    val osVersion: String?,
    val kind: String,
    val exceptionClass: String?,
    val stackTrace: String,
    val occurredAt: String
)
