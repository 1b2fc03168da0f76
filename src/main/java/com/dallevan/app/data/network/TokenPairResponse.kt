package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * Access and refresh token pair with their expiry times.
 *
 * @property accessToken Token for authenticated API calls.
 * @property accessTokenExpiresAt Expiry of [accessToken].
 * @property refreshToken Token used to renew [accessToken].
 * @property refreshTokenExpiresAt Expiry of [refreshToken].
 */
@Serializable
data class TokenPairResponse(
    val accessToken: String,
    val accessTokenExpiresAt: String,
    val refreshToken: String,
    val refreshTokenExpiresAt: String
)
