/*
 * Turns each account action into one JSON request to the backend and decodes the typed answer.
 * Each public method is a thin wrapper. It picks the HTTP method, the path, an optional Bearer
 * token, the body and a response serializer, then hands them to the private call. That call builds
 * the OkHttp request, runs it on the IO dispatcher and maps the status to a value or an exception.
 * The sign-in methods send no token and return a token pair. The profile and Plus methods need the
 * access token from that pair.
 */
package com.dallevan.app.data.network

import com.dallevan.app.data.auth.AuthenticatedUser
import com.dallevan.app.data.profile.Profile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The backend's account endpoints: sign-in (QR, password, refresh), profiles and Plus.
 * Every call goes through [AccountApiHttpClient.client]; a non-2xx answer throws [ApiException]
 * carrying the [ErrorResponse.error] text when the body has one.
 */
class AccountApiClient(private val baseUrl: String) {
    /**
     * Unknown keys in answers are skipped, so extra fields in a response don't fail decoding; the
     * same instance also encodes the request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun createQrSession(request: QrCreateRequest): QrCreateResponse =
        call("POST", "/auth/qr", null, json.encodeToJsonElement(QrCreateRequest.serializer(), request), QrCreateResponse.serializer())

    /** Null while the scan is pending (202); an expired token answers 410. */
    suspend fun pollQrSession(token: String): TokenPairResponse? =
        call("GET", "/auth/qr/$token", null, null, TokenPairResponse.serializer().nullable)

    /**
     * Login and register send the same email/password body built by credentials and carry no
     * Authorization header, so both work before any token exists.
     */
    suspend fun login(email: String, password: String): TokenPairResponse =
        call("POST", "/auth/login", null, credentials(email, password), TokenPairResponse.serializer())

    suspend fun register(email: String, password: String): TokenPairResponse =
        call("POST", "/auth/register", null, credentials(email, password), TokenPairResponse.serializer())

    /**
     * The refresh token travels in the JSON body, not as a Bearer header; the answer is a fresh
     * token pair.
     */
    suspend fun refresh(refreshToken: String): TokenPairResponse =
        call("POST", "/auth/refresh", null, buildJsonObject { put("refreshToken", refreshToken) }, TokenPairResponse.serializer())

    suspend fun me(accessToken: String): AuthenticatedUser =
        call("GET", "/auth/me", accessToken, null, AuthenticatedUser.serializer())

    /**
     * The answer is decoded as a plain JsonElement only to satisfy call and is then dropped;
     * success means no ApiException was thrown.
     */
    suspend fun logout(refreshToken: String) {
        call("POST", "/auth/logout", null, buildJsonObject { put("refreshToken", refreshToken) }, JsonElement.serializer())
    }

    /**
     * An empty JSON object is sent because OkHttp rejects a POST without a body. The answer must
     * be an object with a "url" entry; getValue throws when it is missing.
     */
    suspend fun passwordChangeLink(accessToken: String): String =
        call("POST", "/auth/password-link", accessToken, JsonObject(emptyMap()), JsonObject.serializer())
            .getValue("url").jsonPrimitive.content

    suspend fun profiles(accessToken: String): ProfilesResponse =
        call("GET", "/profiles", accessToken, null, ProfilesResponse.serializer())

    suspend fun createProfile(accessToken: String, request: ProfileCreateRequest): Profile =
        call("POST", "/profiles", accessToken, json.encodeToJsonElement(ProfileCreateRequest.serializer(), request), Profile.serializer())

    /** [changes] holds name, avatar, kind, pin (null removes it) and currentPin, each only when sent. */
    suspend fun updateProfile(accessToken: String, id: String, changes: JsonObject): Profile =
        call("PATCH", "/profiles/$id", accessToken, changes, Profile.serializer())

    /**
     * A null currentPin is written as an explicit JSON null, not left out of the body.
     */
    suspend fun deleteProfile(accessToken: String, id: String, currentPin: String?) {
        call("POST", "/profiles/$id/delete", accessToken, buildJsonObject { put("currentPin", currentPin) }, JsonElement.serializer())
    }

    /**
     * Returns nothing, so the outcome of the check reaches the caller only as a normal return or a
     * thrown ApiException.
     */
    suspend fun verifyPin(accessToken: String, id: String, pin: String) {
        call("POST", "/profiles/$id/verify-pin", accessToken, buildJsonObject { put("pin", pin) }, JsonElement.serializer())
    }

    suspend fun plusStatus(accessToken: String): PlusStatusDto =
        call("GET", "/plus/status", accessToken, null, PlusStatusDto.serializer())

    suspend fun plusCheckout(accessToken: String, plan: String): PlusCheckoutResponse =
        call("POST", "/plus/checkout", accessToken, buildJsonObject { put("plan", plan) }, PlusCheckoutResponse.serializer())

    /**
     * Both flags are sent on every call; the answer is the whole updated Plus status.
     */
    suspend fun setSupporterBoard(accessToken: String, shown: Boolean, anonymous: Boolean): PlusStatusDto =
        call(
            "PUT", "/plus/supporter-board", accessToken,
            buildJsonObject { put("shown", shown); put("anonymous", anonymous) }, PlusStatusDto.serializer(),
        )

    private fun credentials(email: String, password: String) =
        buildJsonObject { put("email", email); put("password", password) }

    /** Returns null for a 202 or 204 answer, which carry no body. */
    private suspend fun <T> call(
        method: String,
        path: String,
        accessToken: String?,
        body: JsonElement?,
        out: DeserializationStrategy<T>,
    ): T = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (accessToken != null) header("Authorization", "Bearer $accessToken") }
            .build()
        // execute() blocks, hence the IO dispatcher; use closes the response. The whole body is
        // read as text before the status is checked, and a missing body becomes "".
        AccountApiHttpClient.client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The backend's error text is used when the body parses as ErrorResponse; any
                // parse failure, such as an HTML error page, falls back to the generic message.
                // For example, a 410 with {"error":"expired"} throws ApiException(410, "expired").
                val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), raw).error }.getOrNull()
                throw ApiException(response.code, error ?: "Request failed with HTTP ${response.code}")
            }
            // 202 and 204 are checked before decoding, because their empty body would not parse;
            // pollQrSession's nullable serializer is the caller that expects this null.
            @Suppress("UNCHECKED_CAST")
            if (response.code == 202 || response.code == 204) null as T
            else json.decodeFromString(out, raw)
        }
    }
}
