// Backend stand-in (not part of the app): viewer profiles per account, with PINs. Every account
// starts with one default profile; more than one needs Plus (up to 5); five wrong PINs in a row
// lock a profile for five minutes.
package com.dallevan.stubs.backend

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val PROFILE_LIMIT = 5
private const val PIN_TRIES = 5
private const val LOCK_MS = 5 * 60_000L

private class StubProfile(
    val id: String, var name: String, var avatar: String, var kind: String, var pin: String?, val isDefault: Boolean,
) {
    var wrongTries = 0
    var lockedUntil = 0L

    fun toJson() = buildJsonObject {
        put("id", id); put("name", name); put("avatar", avatar); put("kind", kind)
        put("hasPin", pin != null); put("isDefault", isDefault)
    }
}

private fun BackendStub.Account.profiles() = area("profiles") {
    CopyOnWriteArrayList(listOf(StubProfile("main", email.substringBefore('@'), "sun", "adult", null, true)))
}

private fun BackendStub.Call.profile() =
    user.profiles().firstOrNull { it.id == params["id"] } ?: throw HttpError(404, "NOT_FOUND")

/** Checks [pin] against a protected profile: WRONG_PIN, or LOCKED after too many wrong tries. */
private fun StubProfile.checkPin(pin: String?) {
    val expected = this.pin ?: return
    if (System.currentTimeMillis() < lockedUntil) throw HttpError(423, "LOCKED")
    if (pin == expected) { wrongTries = 0; return }
    if (++wrongTries >= PIN_TRIES) { wrongTries = 0; lockedUntil = System.currentTimeMillis() + LOCK_MS }
    throw HttpError(403, "WRONG_PIN")
}

private fun validPin(pin: String?): String? =
    pin?.also { if (it.length != 4 || !it.all(Char::isDigit)) throw HttpError(400, "INVALID_PIN") }

private fun validName(name: String?): String =
    name?.trim()?.takeIf { it.isNotEmpty() && it.length <= 20 } ?: throw HttpError(400, "INVALID_NAME")

private fun validKind(kind: String?): String = kind?.takeIf { it == "adult" || it == "kids" } ?: throw HttpError(400, "INVALID_KIND")

internal fun BackendStub.profileRoutes() {
    route("GET", "/profiles") { call ->
        ok(buildJsonObject { put("profiles", buildJsonArray { call.user.profiles().forEach { add(it.toJson()) } }) })
    }
    route("POST", "/profiles") { call ->
        val profiles = call.user.profiles()
        if (profiles.size >= PROFILE_LIMIT) throw HttpError(409, "LIMIT")
        if (!call.user.paid) throw HttpError(402, "PLUS_REQUIRED")
        val profile = StubProfile(
            UUID.randomUUID().toString(), validName(call.field("name")), call.field("avatar") ?: "sun",
            validKind(call.field("kind")), validPin(call.field("pin")), false,
        )
        profiles += profile
        ok(profile.toJson(), 201)
    }
    route("PATCH", "/profiles/{id}") { call ->
        val profile = call.profile()
        val changes = runCatching { json.parseToJsonElement(call.body).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        profile.checkPin(call.field("currentPin"))
        changes["name"]?.let { profile.name = validName(it.jsonPrimitive.content) }
        changes["avatar"]?.let { profile.avatar = it.jsonPrimitive.content }
        changes["kind"]?.let { if (!profile.isDefault) profile.kind = validKind(it.jsonPrimitive.content) }
        changes["pin"]?.let { profile.pin = if (it is JsonNull) null else validPin(it.jsonPrimitive.content) }
        ok(profile.toJson())
    }
    route("POST", "/profiles/{id}/delete") { call ->
        val profile = call.profile()
        if (profile.isDefault) throw HttpError(400, "DEFAULT_PROFILE")
        profile.checkPin(call.field("currentPin"))
        call.user.profiles().remove(profile)
        noContent()
    }
    route("POST", "/profiles/{id}/verify-pin") { call ->
        call.profile().checkPin(call.field("pin"))
        noContent()
    }
}
