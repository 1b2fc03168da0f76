// Backend stand-in (not part of the app): per-account synced settings (ordered by their stamp),
// the installed add-on list, and the watched backfill that fills an empty list with the titles
// the account's history shows finished. Kept in memory as the JSON objects the app sends.
package com.dallevan.stubs.backend

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private fun BackendStub.Account.objects(name: String) = area(name) { CopyOnWriteArrayList<JsonObject>() }

private fun BackendStub.Account.settings() = area("settings") { AtomicReference(buildJsonObject { put("stamp", 0) }) }

private fun JsonObject.text(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

private fun JsonObject.long(name: String): Long = (get(name) as? JsonPrimitive)?.longOrNull ?: 0L

private fun BackendStub.Call.jsonBody(): JsonObject =
    runCatching { json.parseToJsonElement(body).jsonObject }.getOrElse { throw HttpError(400, "BAD_REQUEST") }

/** Test control: the add-ons the account of [email] holds ({addon, sortOrder} objects). */
fun BackendStub.addonsOf(email: String): MutableList<JsonObject> = account(email).objects("addons")

/** Test control: the account's list (SavedListItem objects, newest first). */
fun BackendStub.watchlistOf(email: String): MutableList<JsonObject> = account(email).objects("watchlist")

internal fun BackendStub.syncRoutes() {
    route("GET", "/settings") { call -> ok(call.user.settings().get()) }
    // A write with an older stamp than the one held is refused: the held settings come back.
    route("PUT", "/settings") { call ->
        val sent = call.jsonBody()
        ok(call.user.settings().updateAndGet { held -> if (held.long("stamp") > sent.long("stamp")) held else sent })
    }
    route("GET", "/addons") { call -> ok(JsonArray(call.user.objects("addons").sortedBy { it.long("sortOrder") })) }
    route("PUT", "/addons") { call ->
        val sent = call.jsonBody()
        val url = sent["addon"]?.jsonObject?.text("manifestUrl") ?: throw HttpError(400, "MANIFEST_URL_REQUIRED")
        val list = call.user.objects("addons")
        list.removeIf { it["addon"]?.jsonObject?.text("manifestUrl") == url }
        list += sent
        noContent()
    }
    route("POST", "/addons/remove") { call ->
        val url = call.field("manifestUrl") ?: throw HttpError(400, "MANIFEST_URL_REQUIRED")
        call.user.objects("addons").removeIf { it["addon"]?.jsonObject?.text("manifestUrl") == url }
        noContent()
    }
    // Only an empty list is filled: one watched item per title finished in the history, newest first.
    route("POST", "/watchlist/backfill") { call ->
        val list = call.user.objects("watchlist")
        if (list.isEmpty()) {
            call.user.objects("history")
                .filter { (it["completed"] as? JsonPrimitive)?.booleanOrNull == true }
                .sortedByDescending { it.text("watchedAt") }
                .distinctBy { it.text("providerId") to it.text("contentId") }
                .mapTo(list) { row ->
                    buildJsonObject {
                        put("contentId", row.text("contentId")); put("providerId", row.text("providerId"))
                        put("contentType", row.text("contentType")); put("title", row.text("title"))
                        put("posterUrl", row.text("posterUrl")); put("watched", true); put("addedAt", row.text("watchedAt"))
                    }
                }
        }
        ok(JsonArray(list))
    }
}
