package com.dallevan.app.data.auth

/** QR login session: token, activation URL and expiry time. */
data class QrSessionInfo(
    val token: String,
    val activationUrl: String,
    val expiresAtMillis: Long,
)
