/*
 * Each fetch builds a resource URL from the manifest URL, performs a blocking GET on the IO
 * dispatcher, decodes the body with a lenient Json into a private wrapper, and returns the
 * wrapper's list or meta. Clients built with no argument share one OkHttpClient.
 */
package com.dallevan.app.data.addon

import com.dallevan.app.data.model.AddonManifest
import com.dallevan.app.data.model.Stream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

private val sharedHttp = OkHttpClient()

/**
 * Speaks the add-on protocol: manifest, catalog, meta, stream and subtitles resources, each
 * read from the add-on's base (its manifest URL without `/manifest.json`). A non-2xx answer
 * throws [AddonHttpException].
 */
class StremioAddonClient(private val http: OkHttpClient = sharedHttp) {
    // coerceInputValues turns a null or unknown value for a non-null field with a default into
    // that default, so "metas": null decodes to an empty list; unknown keys are skipped.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // Fetched as given rather than through resourceUrl, so any query string stays on the request.
    suspend fun fetchManifest(manifestUrl: String): AddonManifest =
        json.decodeFromString(AddonManifest.serializer(), get(manifestUrl))

    /** One catalog page; [extra] (genre, skip, search) goes in the path as `k=v&k=v`. */
    suspend fun fetchCatalog(
        manifestUrl: String,
        type: String,
        id: String,
        extra: Map<String, String> = emptyMap(),
    ): List<StremioMeta> =
        json.decodeFromString(CatalogResponse.serializer(), get(resourceUrl(manifestUrl, "catalog", type, id, extra))).metas

    // MetaResponse gives meta no default, so a body without it fails to decode and throws.
    suspend fun fetchMeta(manifestUrl: String, type: String, id: String): StremioMeta =
        json.decodeFromString(MetaResponse.serializer(), get(resourceUrl(manifestUrl, "meta", type, id))).meta

    /** Streams as the add-on sends them; a stream's `title` is kept as its description. */
    suspend fun fetchStreams(manifestUrl: String, type: String, id: String): List<Stream> =
        json.decodeFromString(StreamsResponse.serializer(), get(resourceUrl(manifestUrl, "stream", type, id))).streams
            .map { Stream(name = it.name, description = it.description ?: it.title, url = it.url, externalUrl = it.externalUrl, infoHash = it.infoHash) }

    suspend fun fetchSubtitles(manifestUrl: String, type: String, id: String, filename: String?): List<StremioSubtitle> {
        val extra = if (filename != null) mapOf("filename" to filename) else emptyMap()
        return json.decodeFromString(SubtitlesResponse.serializer(), get(resourceUrl(manifestUrl, "subtitles", type, id, extra))).subtitles
    }

    private fun resourceUrl(
        manifestUrl: String,
        resource: String,
        type: String,
        id: String,
        extra: Map<String, String> = emptyMap(),
    ): String {
        val base = manifestUrl.substringBefore("?").removeSuffix("/manifest.json")
        val extraPath = extra.entries.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
        return if (extraPath.isEmpty()) "$base/$resource/$type/${encode(id)}.json"
        else "$base/$resource/$type/${encode(id)}/$extraPath.json"
    }

    // URLEncoder form-encodes, turning a space into "+" and a literal "+" into "%2B", so the
    // replace touches only spaces; colons are put back so an id like "a:b" keeps them.
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%3A", ":")

    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw AddonHttpException(response.code, url)
            // A missing body gives an empty string, which then fails to decode in the caller.
            response.body?.string().orEmpty()
        }
    }
}

@Serializable
private class CatalogResponse(val metas: List<StremioMeta> = emptyList())

@Serializable
private class MetaResponse(val meta: StremioMeta)

@Serializable
private class StreamsResponse(val streams: List<StremioStream> = emptyList())

@Serializable
private class StremioStream(
    val name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val url: String? = null,
    val externalUrl: String? = null,
    val infoHash: String? = null,
)

@Serializable
private class SubtitlesResponse(val subtitles: List<StremioSubtitle> = emptyList())
