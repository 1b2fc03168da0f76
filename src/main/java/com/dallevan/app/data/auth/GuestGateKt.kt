@file:JvmName("GuestGateKt")

package com.dallevan.app.data.auth

/**
 * Returns `true` when the session state has loaded and there is no usable
 * Session (none at all, or its refresh token is no longer valid).
 */
fun isGuestSession(loaded: Boolean, session: Session?): Boolean =
    loaded && (session == null || !session.isRefreshTokenValid())
