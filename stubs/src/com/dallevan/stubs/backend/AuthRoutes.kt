// Backend stand-in (not part of the app): sign-in endpoints — QR sessions approved by a test's
// call, password login and register against accounts held here, token refresh and sign-out.
package com.dallevan.stubs.backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun BackendStub.authRoutes() {
    route("POST", "/auth/qr", auth = false) { call ->
        call.field("deviceId") ?: throw HttpError(400, "DEVICE_ID_REQUIRED")
        val token = UUID.randomUUID().toString()
        val session = BackendStub.QrSession(System.currentTimeMillis() + qrTtlMs)
        qrSessions[token] = session
        ok(buildJsonObject {
            put("token", token)
            put("activationUrl", "$baseUrl/activate?code=$token")
            put("expiresAt", Instant.ofEpochMilli(session.expiresAt).toString())
        }, 201)
    }
    route("GET", "/auth/qr/{token}", auth = false) { call ->
        val token = call.params.getValue("token")
        val session = qrSessions[token] ?: throw HttpError(404, "UNKNOWN_QR_SESSION")
        val accountId = session.accountId
        when {
            accountId != null -> {
                // A completed session is handed out once.
                qrSessions.remove(token)
                ok(issueTokens(accounts.getValue(accountId)))
            }
            session.expiresAt <= System.currentTimeMillis() -> throw HttpError(410, "QR_EXPIRED")
            else -> Reply(202, null)
        }
    }
    route("POST", "/auth/login", auth = false) { call ->
        val account = accounts.values.firstOrNull { it.email.equals(call.field("email"), ignoreCase = true) }
        if (account == null || account.password != call.field("password")) throw HttpError(401, "WRONG_CREDENTIALS")
        ok(issueTokens(account))
    }
    route("POST", "/auth/register", auth = false) { call ->
        val email = call.field("email").orEmpty()
        val password = call.field("password").orEmpty()
        if ('@' !in email) throw HttpError(400, "INVALID_EMAIL")
        if (password.length < 8) throw HttpError(400, "PASSWORD_TOO_SHORT")
        ok(issueTokens(registerAccount(email, password)), 201)
    }
    route("POST", "/auth/refresh", auth = false) { call ->
        ok(refreshTokens(call.field("refreshToken") ?: throw HttpError(401, "INVALID_REFRESH_TOKEN")))
    }
    route("POST", "/auth/logout", auth = false) { call ->
        call.field("refreshToken")?.let { revokeRefreshToken(it) }
        noContent()
    }
    route("GET", "/auth/me") { call ->
        ok(buildJsonObject { put("id", call.user.id); put("email", call.user.email) })
    }
    route("POST", "/auth/password-link") { _ ->
        ok(buildJsonObject { put("url", "$baseUrl/account/password?code=${UUID.randomUUID()}") })
    }
}
