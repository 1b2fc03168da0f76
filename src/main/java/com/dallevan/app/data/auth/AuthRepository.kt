package com.dallevan.app.data.auth

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.network.AccountApiClient
import com.dallevan.app.data.network.ApiException
import com.dallevan.app.data.network.QrCreateRequest
import com.dallevan.app.data.network.TokenPairResponse
import com.dallevan.app.util.Iso8601
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/** The stored session (`mango_auth`), kept across restarts. */
private val Context.authDataStore by preferencesDataStore(name = "mango_auth")

/**
 * The signed-in session and every way to get one: QR sign-in (create, then poll until a phone
 * approves it), password login and register, token refresh, and sign-out.
 */
class AuthRepository(
    context: Context,
    private val deviceIdentity: DeviceIdentity,
) {
    private val appContext = context.applicationContext
    private val api = AccountApiClient("https://tv-proxy.example")
    private val json = Json { ignoreUnknownKeys = true }
    private val session = MutableStateFlow<Session?>(null)
    private val loaded = CompletableDeferred<Unit>()
    private val refreshMutex = Mutex()

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // An unreadable stored session counts as none.
            session.value = runCatching {
                appContext.authDataStore.data.first()[KEY]?.let { json.decodeFromString(Session.serializer(), it) }
            }.getOrNull()
            loaded.complete(Unit)
        }
    }

    /** Emits once the stored session has been read, then on every change; null while signed out. */
    fun getSession(): Flow<Session?> = flow {
        loaded.await()
        emitAll(session)
    }

    fun getCurrentSession(): Session? = session.value

    /**
     * True when there is a session whose access token is good for at least another minute,
     * refreshing it first when needed. A refresh the server refuses ends the session; a network
     * failure keeps it for a later try.
     */
    suspend fun ensureFreshSession(): Boolean {
        loaded.await()
        return refreshMutex.withLock {
            val current = session.value ?: return@withLock false
            val now = System.currentTimeMillis()
            if (current.accessTokenExpiresAtMillis - now > REFRESH_MARGIN_MS) return@withLock true
            if (!current.isRefreshTokenValid(now)) return@withLock false
            try {
                save(toSession(api.refresh(current.refreshToken), current.user))
                true
            } catch (error: ApiException) {
                if (error.code == 401) save(null)
                false
            } catch (error: IOException) {
                false
            }
        }
    }

    suspend fun createQrSession(): QrSessionInfo {
        val created = api.createQrSession(QrCreateRequest(deviceIdentity.getOrCreate(), Build.MODEL, PLATFORM))
        return QrSessionInfo(created.token, created.activationUrl, Iso8601.parseToEpochMillis(created.expiresAt) ?: 0L)
    }

    /** One poll of a QR session; a completed one is signed in before it is returned. */
    suspend fun pollQrSession(token: String): QrPollOutcome = try {
        api.pollQrSession(token)?.let { QrPollOutcome.Completed(signIn(it)) } ?: QrPollOutcome.Pending
    } catch (error: ApiException) {
        if (error.code == 410 || error.code == 404) QrPollOutcome.Expired else throw error
    }

    suspend fun login(email: String, password: String): Result<Session> =
        runCatching { signIn(api.login(email.trim(), password)) }

    suspend fun register(email: String, password: String): Result<Session> =
        runCatching { signIn(api.register(email.trim(), password)) }

    /** A one-time link to the account's password-change page. */
    suspend fun passwordChangeLink(): Result<String> = runCatching {
        if (!ensureFreshSession()) throw IOException("Not signed in")
        api.passwordChangeLink(session.value!!.accessToken)
    }

    /** Revokes the refresh token on the server when it can, and forgets the session here either way. */
    suspend fun signOut() {
        loaded.await()
        val current = session.value ?: return
        runCatching { api.logout(current.refreshToken) }
        save(null)
    }

    private suspend fun signIn(tokens: TokenPairResponse): Session =
        toSession(tokens, api.me(tokens.accessToken)).also { save(it) }

    private fun toSession(tokens: TokenPairResponse, user: AuthenticatedUser?) = Session(
        accessToken = tokens.accessToken,
        accessTokenExpiresAtMillis = Iso8601.parseToEpochMillis(tokens.accessTokenExpiresAt) ?: 0L,
        refreshToken = tokens.refreshToken,
        refreshTokenExpiresAtMillis = Iso8601.parseToEpochMillis(tokens.refreshTokenExpiresAt) ?: 0L,
        user = user,
    )

    private suspend fun save(value: Session?) {
        appContext.authDataStore.edit {
            if (value == null) it.remove(KEY) else it[KEY] = json.encodeToString(Session.serializer(), value)
        }
        session.value = value
    }

    private companion object {
        val KEY = stringPreferencesKey("session_json")
        const val PLATFORM = "fire_tv"
        const val REFRESH_MARGIN_MS = 60_000L
    }
}
