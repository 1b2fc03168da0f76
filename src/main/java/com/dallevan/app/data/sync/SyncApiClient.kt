package com.dallevan.app.data.sync

import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.model.InstalledAddon
import com.dallevan.app.data.network.AccountApiHttpClient
import com.dallevan.app.data.network.ApiException
import com.dallevan.app.data.provider.SavedListItem
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The backend host of the sync endpoints. */
internal const val SYNC_BASE_URL = "https://api.streaming.example"

/** The synced settings of an account; [stamp] orders writes (see [SettingsStamp]), 0 when none are stored. */
@Serializable
internal data class SyncedSettings(
    val stamp: Long = 0,
    val rowOrder: List<String> = emptyList(),
    val hiddenRows: Set<String> = emptySet(),
    val blockedGenres: List<String> = emptyList(),
    val autoplayNextEpisode: Boolean = true,
    val skipIntroEnabled: Boolean = true,
    val subtitlesEnabled: Boolean = false,
    val defaultSubtitleLanguage: String? = null,
    val statsResetAt: String? = null,
)

/** One installed add-on as the account holds it, at [sortOrder] in the list. */
@Serializable
internal data class SyncedAddon(val addon: InstalledAddon, val sortOrder: Int)

/**
 * The backend's settings, add-on list and watched-backfill endpoints. Every call goes through
 * [AccountApiHttpClient.client] with a Bearer token; a non-2xx answer throws [ApiException].
 */
internal class SyncApiClient(private val baseUrl: String = SYNC_BASE_URL) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun getSettings(token: String): SyncedSettings = call("GET", "/settings", token, null, SyncedSettings.serializer())

    /** Stores [settings] unless the account holds a newer stamp; answers with what the account holds after. */
    suspend fun putSettings(token: String, settings: SyncedSettings): SyncedSettings =
        call("PUT", "/settings", token, json.encodeToJsonElement(SyncedSettings.serializer(), settings), SyncedSettings.serializer())

    suspend fun getAddons(token: String): List<SyncedAddon> = call("GET", "/addons", token, null, ListSerializer(SyncedAddon.serializer()))

    suspend fun putAddon(token: String, addon: SyncedAddon) {
        call("PUT", "/addons", token, json.encodeToJsonElement(SyncedAddon.serializer(), addon), JsonElement.serializer())
    }

    suspend fun removeAddon(token: String, manifestUrl: String) {
        call("POST", "/addons/remove", token, buildJsonObject { put("manifestUrl", manifestUrl) }, JsonElement.serializer())
    }

    /** Fills the account's empty list with the titles its history shows finished; answers with the list. */
    suspend fun backfillWatchlist(token: String): List<SavedListItem> =
        call("POST", "/watchlist/backfill", token, JsonObject(emptyMap()), ListSerializer(SavedListItem.serializer()))

    private suspend fun <T> call(method: String, path: String, token: String, body: JsonElement?, out: DeserializationStrategy<T>): T =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $token")
                .build()
            AccountApiHttpClient.client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiException(response.code, "Request failed with HTTP ${response.code}")
                json.decodeFromString(out, raw.ifEmpty { "null" })
            }
        }
}

/** A fresh access token of the signed-in account. */
internal suspend fun AuthRepository.accessToken(): String {
    if (!ensureFreshSession()) throw IOException("Not signed in")
    return getCurrentSession()?.accessToken ?: throw IOException("Not signed in")
}

/** Runs [block] with the user id each time an account is signed in, the stored session first; failures wait for the next. */
internal fun AuthRepository.whenSignedIn(scope: CoroutineScope, block: suspend (String) -> Unit) {
    scope.launch {
        getSession().map { it?.user?.id }.distinctUntilChanged().filterNotNull().collect { runCatching { block(it) } }
    }
}
