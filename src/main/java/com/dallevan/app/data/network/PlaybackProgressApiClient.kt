/*
 * Moves watch data between the device and the backend as authenticated JSON requests. Public
 * methods build full URLs from baseUrl, using HttpUrl for the history and dismissal query strings.
 * They encode bodies with the shared Json instance and pass everything to the private call. That
 * call adds the Bearer header, runs the blocking request on the IO dispatcher and decodes the
 * answer. The Continue Watching and watchlist removals share one body shape, built by removal.
 */
package com.dallevan.app.data.network

import com.dallevan.app.data.provider.SavedListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A page of the watch history, newest first. */
@Serializable
data class WatchHistoryResponse(val items: List<WatchHistoryEntryDto>)

/**
 * The backend's watch-data endpoints: history and progress, Continue Watching, my list, feedback
 * and dismissed picks. Every call goes through [AccountApiHttpClient.client] with a Bearer token;
 * a non-2xx answer throws [ApiException].
 */
class PlaybackProgressApiClient(
    private val baseUrl: String,
) {
    /**
     * Lets answers carry fields the DTOs don't declare without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Rows older than [cursor] (a row's watchedAt), at most [limit]. */
    suspend fun getHistory(accessToken: String, limit: Int, cursor: String?): WatchHistoryResponse {
        // toHttpUrl throws if baseUrl is not a valid http(s) URL. For example, limit 20 with a
        // cursor gives /history?limit=20&before=<cursor>, and a null cursor asks for the newest
        // page.
        val url = "$baseUrl/history".toHttpUrl().newBuilder().addQueryParameter("limit", limit.toString())
            .apply { if (cursor != null) addQueryParameter("before", cursor) }.build().toString()
        return call("GET", url, accessToken, null, WatchHistoryResponse.serializer())
    }

    /**
     * The entry is encoded as the POST body; the backend's answer is decoded as
     * WatchProgressResponse.
     */
    suspend fun saveProgress(accessToken: String, entry: WatchHistoryEntryDto): WatchProgressResponse =
        call("POST", "$baseUrl/history", accessToken, encode(WatchHistoryEntryDto.serializer(), entry), WatchProgressResponse.serializer())

    suspend fun getContinueWatching(accessToken: String): ContinueWatchingListResponse =
        call("GET", "$baseUrl/continue-watching", accessToken, null, ContinueWatchingListResponse.serializer())

    /**
     * Removal is a POST of the item's identity plus updatedAt, not a DELETE on a resource path.
     */
    suspend fun removeContinueWatching(accessToken: String, providerId: String, contentId: String, contentType: String, updatedAt: String) {
        call("POST", "$baseUrl/continue-watching/remove", accessToken, removal(providerId, contentId, contentType, updatedAt), JsonElement.serializer())
    }

    /**
     * The list is decoded straight into SavedListItem, the same type MyListRepository stores.
     */
    suspend fun getWatchlist(accessToken: String): List<SavedListItem> =
        call("GET", "$baseUrl/watchlist", accessToken, null, ListSerializer(SavedListItem.serializer()))

    suspend fun putWatchlistItem(accessToken: String, item: SavedListItem) {
        call("PUT", "$baseUrl/watchlist", accessToken, encode(SavedListItem.serializer(), item), JsonElement.serializer())
    }

    suspend fun removeWatchlistItem(accessToken: String, providerId: String, contentId: String, contentType: String, updatedAt: String) {
        call("POST", "$baseUrl/watchlist/remove", accessToken, removal(providerId, contentId, contentType, updatedAt), JsonElement.serializer())
    }

    suspend fun getFeedback(accessToken: String): List<FeedbackDto> =
        call("GET", "$baseUrl/feedback", accessToken, null, ListSerializer(FeedbackDto.serializer()))

    /** Stores [dto], or with [clear] removes the title's feedback. */
    suspend fun putFeedback(accessToken: String, dto: FeedbackDto, clear: Boolean) {
        // clear only switches the verb to DELETE; the same encoded feedback body is sent either
        // way.
        call(if (clear) "DELETE" else "PUT", "$baseUrl/feedback", accessToken, encode(FeedbackDto.serializer(), dto), JsonElement.serializer())
    }

    suspend fun getDismissals(accessToken: String, key: String): List<PickedDismissalDto> {
        // The key's "|" separator is percent-encoded by addQueryParameter.
        val url = "$baseUrl/picked/dismissals".toHttpUrl().newBuilder().addQueryParameter("key", key).build().toString()
        return call("GET", url, accessToken, null, ListSerializer(PickedDismissalDto.serializer()))
    }

    suspend fun putDismissal(accessToken: String, dto: PickedDismissalDto) {
        call("PUT", "$baseUrl/picked/dismissals", accessToken, encode(PickedDismissalDto.serializer(), dto), JsonElement.serializer())
    }

    /** One playback session's outcome: the engine, start delay, time watched and how it ended. */
    suspend fun reportPlaybackOutcome(accessToken: String, outcome: PlaybackOutcomeDto) {
        // The answer is ignored; only a non-2xx status surfaces, as ApiException.
        call("POST", "$baseUrl/playback/outcome", accessToken, encode(PlaybackOutcomeDto.serializer(), outcome), JsonElement.serializer())
    }

    private fun <T> encode(serializer: KSerializer<T>, value: T): JsonElement = json.encodeToJsonElement(serializer, value)

    /**
     * Field names here must match what both remove endpoints read.
     */
    private fun removal(providerId: String, contentId: String, contentType: String, updatedAt: String) = buildJsonObject {
        put("providerId", providerId); put("contentId", contentId); put("contentType", contentType); put("updatedAt", updatedAt)
    }

    /**
     * Unlike the account client, the token is required and always sent as a Bearer header.
     */
    private suspend fun <T> call(
        method: String,
        url: String,
        accessToken: String,
        body: JsonElement?,
        out: DeserializationStrategy<T>,
    ): T = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $accessToken")
            .build()
        AccountApiHttpClient.client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The message carries only the status code; error text in the body is not read.
            if (!response.isSuccessful) throw ApiException(response.code, "Request failed with HTTP ${response.code}")
            // An empty body is decoded as JSON null. That suits the JsonElement serializer used by
            // the write calls: a 200 or 204 with no body yields JsonNull. A non-nullable type such
            // as a list would throw on it.
            json.decodeFromString(out, raw.ifEmpty { "null" })
        }
    }
}
