package com.dallevan.app.data.auth

import kotlinx.serialization.Serializable

/** A signed-in session: the token pair with their expiry times (epoch millis) and the account. */
@Serializable
data class Session(
    val accessToken: String,
    val accessTokenExpiresAtMillis: Long,
    val refreshToken: String,
    val refreshTokenExpiresAtMillis: Long,
    val user: AuthenticatedUser? = null,
) {
    fun isRefreshTokenValid(now: Long = System.currentTimeMillis()): Boolean = now < refreshTokenExpiresAtMillis
}
