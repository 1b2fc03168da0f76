// Backend stand-in (not part of the app): titles per streaming service, paged, from the data
// file backend/streaming-titles.json ({"service": [StreamingTitleDto...]}) on the class path.
package com.dallevan.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val TITLES_PAGE = 20

internal fun BackendStub.streamingRoutes() {
    val titles: JsonObject by lazy {
        val text = BackendStub::class.java.getResourceAsStream("/backend/streaming-titles.json")!!.use { it.readBytes().decodeToString() }
        json.parseToJsonElement(text).jsonObject
    }
    route("GET", "/user/streaming-titles") { call ->
        val type = call.query["type"]
        if (type != "MOVIE" && type != "TV_SHOW") throw HttpError(400, "INVALID_TYPE")
        val page = call.query["page"]?.toIntOrNull()?.takeIf { it >= 1 } ?: throw HttpError(400, "INVALID_PAGE")
        val all = titles[call.query["service"]]?.jsonArray
        val matching = all.orEmpty().filter { it.jsonObject["type"]?.jsonPrimitive?.content == type }
        ok(buildJsonObject {
            put("available", all != null)
            put("items", JsonArray(matching.drop((page - 1) * TITLES_PAGE).take(TITLES_PAGE)))
            put("page", page)
            put("totalPages", (matching.size + TITLES_PAGE - 1) / TITLES_PAGE)
        })
    }
}
