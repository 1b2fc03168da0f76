// Backend stand-in (not part of the app): per-account watch data — history rows and progress,
// the Continue Watching row, my list, likes/dislikes and dismissed picks — kept in memory as the
// JSON objects the app sends.
package com.dallevan.stubs.backend

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private fun BackendStub.Account.list(name: String) = area(name) { CopyOnWriteArrayList<JsonObject>() }

private fun JsonObject.str(name: String): String? = (get(name) as? JsonPrimitive)?.content

private fun instant(value: String?): Instant =
    runCatching { Instant.parse(value) }.getOrElse { throw HttpError(400, "INVALID_INSTANT") }

private fun BackendStub.Call.obj(): JsonObject =
    runCatching { json.parseToJsonElement(body) as JsonObject }.getOrElse { throw HttpError(400, "BAD_REQUEST") }

private fun JsonObject.sameTitle(other: JsonObject) = str("providerId") == other.str("providerId") && str("contentId") == other.str("contentId")

/** Test control: the history rows of the account of [email] (rows are WatchHistoryEntryDto objects). */
fun BackendStub.historyOf(email: String): MutableList<JsonObject> = account(email).list("history")

/** Test control: the likes/dislikes the account of [email] holds (FeedbackDto objects). */
fun BackendStub.feedbackOf(email: String): MutableList<JsonObject> = account(email).list("feedback")

internal fun BackendStub.historyRoutes() {
    route("GET", "/history") { call ->
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 200
        val before = call.query["before"]?.let(::instant)
        val rows = call.user.list("history").sortedByDescending { instant(it.str("watchedAt")) }
            .filter { before == null || instant(it.str("watchedAt")) < before }.take(limit)
        ok(buildJsonObject { put("items", JsonArray(rows)) })
    }
    // A progress report: one history row; the title's Continue Watching item follows it, and
    // leaves the row once the title is completed.
    route("POST", "/history") { call ->
        val row = call.obj()
        instant(row.str("watchedAt"))
        call.user.list("history") += row
        val cw = call.user.list("continue-watching")
        cw.removeIf { it.sameTitle(row) }
        val completed = row["completed"]?.jsonPrimitive?.boolean == true
        val item = if (completed) null else JsonObject(row.filterKeys { it != "watchedAt" && it != "completed" && it != "markedManually" } + ("updatedAt" to row.getValue("watchedAt")))
        item?.let { cw.add(0, it) }
        ok(buildJsonObject { put("historyEntry", row); item?.let { put("continueWatching", it) } })
    }
    // A playback session's outcome (PlaybackOutcomeDto), kept per account.
    route("POST", "/playback/outcome") { call ->
        call.user.list("outcomes") += call.obj()
        noContent()
    }
    route("GET", "/continue-watching") { call ->
        ok(buildJsonObject { put("items", JsonArray(call.user.list("continue-watching"))) })
    }
    // A removal older than the item's last progress is refused, so a stale removal never drops
    // newer progress.
    route("POST", "/continue-watching/remove") { call ->
        val removal = call.obj()
        val at = instant(removal.str("updatedAt"))
        val cw = call.user.list("continue-watching")
        val item = cw.firstOrNull { it.sameTitle(removal) } ?: return@route noContent()
        if (at <= instant(item.str("updatedAt"))) throw HttpError(409, "STALE_REMOVAL")
        cw.remove(item)
        noContent()
    }
    route("GET", "/watchlist") { call -> ok(JsonArray(call.user.list("watchlist"))) }
    route("PUT", "/watchlist") { call ->
        val item = call.obj()
        val list = call.user.list("watchlist")
        list.removeIf { it.sameTitle(item) }
        list.add(0, item)
        noContent()
    }
    route("POST", "/watchlist/remove") { call ->
        val removal = call.obj()
        call.user.list("watchlist").removeIf { it.sameTitle(removal) }
        noContent()
    }
    route("GET", "/feedback") { call -> ok(JsonArray(call.user.list("feedback"))) }
    // The later rating of a title wins; an older one sent late is ignored.
    route("PUT", "/feedback") { call -> putFeedback(call.user.list("feedback"), call.obj(), clear = false) }
    route("DELETE", "/feedback") { call -> putFeedback(call.user.list("feedback"), call.obj(), clear = true) }
    route("GET", "/picked/dismissals") { call ->
        ok(JsonArray(call.user.list("dismissals").filter { it.str("key") == call.query["key"] }))
    }
    route("PUT", "/picked/dismissals") { call ->
        val dto = call.obj()
        val list = call.user.list("dismissals")
        list.removeIf { it.str("key") == dto.str("key") && it.str("itemId") == dto.str("itemId") }
        list += dto
        noContent()
    }
}

private fun BackendStub.putFeedback(list: MutableList<JsonObject>, dto: JsonObject, clear: Boolean): Reply {
    val id = dto.str("itemId") ?: throw HttpError(400, "ITEM_ID_REQUIRED")
    val at = instant(dto.str("at"))
    val current = list.firstOrNull { it.str("itemId") == id }
    if (current != null && instant(current.str("at")) > at) return noContent()
    list.removeIf { it.str("itemId") == id }
    if (!clear) list += dto
    return noContent()
}
