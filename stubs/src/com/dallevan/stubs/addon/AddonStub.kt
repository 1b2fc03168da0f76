/*
 * Stand-in for an add-on server (not part of the app): a small HTTP server on 127.0.0.1 speaking the
 * add-on protocol (manifest.json, catalog with genre/skip/search extras, meta, stream, subtitles).
 * Every answer is computed from the data file addon/addon.json (stubs/data/addon/). It also serves the
 * media file its streams point at (/media/<name>?id=<the title or episode asked for>, so each has its own
 * URL) and the subtitle file (/subs/<name>).
 * Its catalogs are the data file's (`stub-<type>`), and one `stub-<service>` catalog per type for each
 * streaming service its titles are tagged with, listing those titles. Anime titles (type "anime") are
 * served as series in their metas, as anime add-ons do.
 * Tests: AddonStub() then install stub.manifestUrl; set failWith = 500 to make every request fail;
 * [requests] lists the paths asked for.
 * Start harness: `main(port)` prints the manifest URL.
 */
package com.dallevan.stubs.addon

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@Serializable
private class AddonData(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val pageSize: Int,
    val media: MediaFile,
    val subtitle: SubtitleFile,
    val infoHash: String,
    val catalogs: List<CatalogData>,
    val titles: List<Title>,
)

@Serializable
private class CatalogData(val type: String, val name: String)

@Serializable
private class MediaFile(val name: String)

@Serializable
private class SubtitleFile(val file: String, val lang: String)

@Serializable
private class Title(
    val id: String,
    val type: String,
    val name: String,
    val year: Int,
    val rating: Double,
    val genres: List<String>,
    val description: String,
    /** Episode count of each season, for series. */
    val seasons: List<Int> = emptyList(),
    val torrent: Boolean = false,
    /** ISO 8601 release date. */
    val released: String? = null,
    /** The trailer's YouTube id. */
    val trailer: String? = null,
    val director: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    /** The streaming services the title is on. */
    val services: List<String> = emptyList(),
) {
    /** The type its metas, streams and subtitles go under. */
    val metaType: String get() = if (type == "anime") "series" else type
}

/** One catalog of the manifest: its titles are [type]'s, only [service]'s when given. */
private class Catalog(val type: String, val id: String, val name: String, val service: String? = null)

private fun resource(path: String): ByteArray =
    AddonStub::class.java.classLoader.getResourceAsStream(path)!!.use { it.readBytes() }

/**
 * The add-on server on 127.0.0.1:[port] (0 = any free port). [infoHash] is the torrent stream's
 * hash (the data file's unless given); [putMedia] replaces the bytes served for a media name.
 */
class AddonStub(port: Int = 0, infoHash: String? = null) {
    private val data = Json.decodeFromString(AddonData.serializer(), resource("addon/addon.json").decodeToString())
    private val catalogs = data.catalogs.map { Catalog(it.type, "stub-${it.type}", it.name) } +
        data.titles.flatMap { t -> t.services.map { it to t.type } }.distinct().map { (service, type) -> Catalog(type, "stub-$service", service, service) }
    private val infoHash = infoHash ?: data.infoHash
    private val media = ConcurrentHashMap(mapOf(data.media.name to stubMedia()))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** When set, every request is answered with this HTTP status (for error-path tests). */
    @Volatile
    var failWith: Int? = null

    val requests = java.util.concurrent.ConcurrentLinkedQueue<String>()

    val baseUrl: String
    val manifestUrl: String get() = "$baseUrl/manifest.json"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    fun putMedia(name: String, bytes: ByteArray) {
        media[name] = bytes
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requests.add(exchange.requestURI.rawPath)
        failWith?.let { return send(exchange, it, """{"err":"failing on purpose"}""".toByteArray()) }
        val parts = exchange.requestURI.rawPath.trim('/').split('/')
        val last = parts.last().removeSuffix(".json")
        val extra = if (parts.size == 4) parseExtra(last) else emptyMap()
        val id = if (parts.size >= 3) decode(parts[2].removeSuffix(".json")) else ""
        val body: Any? = when {
            parts == listOf("manifest.json") -> manifest()
            parts.size == 2 && parts[0] == "media" -> media[decode(parts[1])]
            parts.size == 2 && parts[0] == "subs" && parts[1] == data.subtitle.file -> resource("addon/${data.subtitle.file}")
            parts == listOf("images", "poster.png") || parts == listOf("images", "background.png") -> resource("addon/${parts[1]}")
            parts.size !in 3..4 -> null
            parts[0] == "catalog" -> catalog(parts[1], id, extra)
            parts[0] == "meta" -> data.titles.find { it.id == id && it.metaType == parts[1] }?.let { meta(it, full = true) }
                ?.let { buildJsonObject { put("meta", it) } }
            parts[0] == "stream" -> streams(parts[1], id)
            parts[0] == "subtitles" -> subtitles(parts[1], id)
            else -> null
        }
        when (body) {
            null -> send(exchange, 404, """{"err":"not found"}""".toByteArray())
            is ByteArray -> send(exchange, 200, body, when {
                parts[1].endsWith(".mp4") -> "video/mp4"
                parts[1].endsWith(".png") -> "image/png"
                else -> "application/octet-stream"
            })
            else -> send(exchange, 200, body.toString().toByteArray(), "application/json")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun decode(raw: String) = URLDecoder.decode(raw, "UTF-8")

    private fun parseExtra(raw: String): Map<String, String> =
        raw.split('&').filter { '=' in it }.associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    private fun manifest() = buildJsonObject {
        put("id", data.id)
        put("name", data.name)
        put("version", data.version)
        put("description", data.description)
        put("resources", JsonArray(listOf("catalog", "meta", "stream", "subtitles").map(::JsonPrimitive)))
        put("types", JsonArray(data.titles.map { it.type }.distinct().map(::JsonPrimitive)))
        put("idPrefixes", JsonArray(listOf(JsonPrimitive("tt"))))
        putJsonArray("catalogs") {
            for (catalog in catalogs) {
                add(buildJsonObject {
                    put("type", catalog.type)
                    put("id", catalog.id)
                    put("name", catalog.name)
                    put("extra", buildJsonArray {
                        add(buildJsonObject {
                            put("name", "genre")
                            put("options", JsonArray(titlesOf(catalog).flatMap { it.genres }.distinct().sorted().map(::JsonPrimitive)))
                        })
                        add(buildJsonObject { put("name", "skip") })
                        add(buildJsonObject { put("name", "search") })
                    })
                })
            }
        }
    }

    private fun titlesOf(catalog: Catalog) =
        data.titles.filter { it.type == catalog.type && (catalog.service == null || catalog.service in it.services) }

    /** The catalog's titles, filtered by genre and search, best rated first, one page from skip. */
    private fun catalog(type: String, id: String, extra: Map<String, String>): JsonObject? {
        val catalog = catalogs.find { it.type == type && it.id == id } ?: return null
        val genre = extra["genre"]
        val search = extra["search"]
        val page = titlesOf(catalog)
            .filter { genre == null || genre in it.genres }
            .filter { search == null || it.name.contains(search.trim(), ignoreCase = true) }
            .sortedByDescending { it.rating }
            .drop(extra["skip"]?.toIntOrNull() ?: 0)
            .take(data.pageSize)
        return buildJsonObject { put("metas", JsonArray(page.map { meta(it, full = false) })) }
    }

    private fun meta(title: Title, full: Boolean) = buildJsonObject {
        put("id", title.id)
        put("type", title.metaType)
        put("name", title.name)
        put("releaseInfo", title.year.toString())
        put("imdbRating", title.rating.toString())
        put("genres", JsonArray(title.genres.map(::JsonPrimitive)))
        put("description", title.description)
        put("poster", "$baseUrl/images/poster.png")
        put("background", "$baseUrl/images/background.png")
        if (full) {
            title.released?.let { put("released", it) }
            put("director", JsonArray(title.director.map(::JsonPrimitive)))
            put("cast", JsonArray(title.cast.map(::JsonPrimitive)))
            title.trailer?.let { id ->
                putJsonArray("trailers") { add(buildJsonObject { put("source", id); put("type", "Trailer") }) }
                putJsonArray("trailerStreams") { add(buildJsonObject { put("title", title.name); put("ytId", id) }) }
            }
        }
        if (full && title.metaType == "series") put("videos", buildJsonArray {
            title.seasons.forEachIndexed { index, count ->
                for (episode in 1..count) add(buildJsonObject {
                    put("id", "${title.id}:${index + 1}:$episode")
                    put("title", "Episode $episode")
                    put("season", index + 1)
                    put("episode", episode)
                    put("overview", "${title.name}, season ${index + 1}, episode $episode.")
                })
            }
        })
    }

    /** The title (or episode, for ids `<id>:<season>:<episode>`) the request names, or null. */
    private fun find(type: String, requestId: String): Title? {
        val parts = requestId.split(':')
        val title = data.titles.find { it.id == parts[0] && it.metaType == type } ?: return null
        if (type == "movie") return title.takeIf { parts.size == 1 }
        if (parts.size != 3) return null
        val season = parts[1].toIntOrNull() ?: return null
        val episode = parts[2].toIntOrNull() ?: return null
        return title.takeIf { season in 1..title.seasons.size && episode in 1..title.seasons[season - 1] }
    }

    private fun streams(type: String, requestId: String): JsonObject {
        val title = find(type, requestId)
        return buildJsonObject {
            putJsonArray("streams") {
                if (title != null) {
                    add(buildJsonObject {
                        put("name", "Stub 1080p")
                        put("title", "${title.name} 1080p")
                        put("url", "$baseUrl/media/${data.media.name}?id=${URLEncoder.encode(requestId, "UTF-8")}")
                    })
                    if (title.torrent) add(buildJsonObject {
                        put("name", "Stub P2P")
                        put("title", "${title.name} torrent")
                        put("infoHash", infoHash)
                        put("fileIdx", 0)
                    })
                }
            }
        }
    }

    private fun subtitles(type: String, requestId: String): JsonObject = buildJsonObject {
        putJsonArray("subtitles") {
            if (find(type, requestId) != null) add(buildJsonObject {
                put("id", "stub-${data.subtitle.lang}")
                put("url", "$baseUrl/subs/${data.subtitle.file}")
                put("lang", data.subtitle.lang)
            })
        }
    }
}

/** Starts the stub on the port given (default 7100) and prints its manifest URL. */
fun main(args: Array<String>) {
    val stub = AddonStub(args.firstOrNull()?.toInt() ?: 7100)
    println(stub.manifestUrl)
}
