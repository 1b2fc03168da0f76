/*
 * Fetches one page of streaming titles for a service and region with a bearer token, and decodes
 * the JSON reply into StreamingTitlesResponse.
 */
package com.dallevan.app.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

class StreamingTitlesApiClient(
    private val baseUrl: String,
) {
    private val httpClient = AccountApiHttpClient.client
    /**
     * Reply keys with no matching property are skipped, so extra server fields do not fail
     * decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Runs the blocking call on the IO dispatcher; isTvShow selects TV_SHOW, otherwise MOVIE.
     */
    suspend fun getTitles(
        accessToken: String,
        service: String,
        isTvShow: Boolean,
        page: Int,
        region: String,
    ): StreamingTitlesResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/user/streaming-titles".toHttpUrl().newBuilder()
            .addQueryParameter("service", service)
            .addQueryParameter("type", if (isTvShow) "TV_SHOW" else "MOVIE")
            .addQueryParameter("page", page.toString())
            .addQueryParameter("region", region)
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .build()

        // use closes the response after the block; the body is read once before the status check,
        // and a missing body becomes an empty string.
        httpClient.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            // Any non-2xx status throws ApiException with that code instead of decoding.
            if (!response.isSuccessful) {
                throw ApiException(
                    response.code,
                    "Request failed with HTTP ${response.code}",
                )
            }
            json.decodeFromString(StreamingTitlesResponse.serializer(), rawBody)
        }
    }
}
