// Backend stand-in (not part of the app): Plus billing stand-in. Every account is unpaid unless
// a test's own call (BackendStub.setPaid) marks it paid; a checkout returns a URL and changes
// nothing by itself.
package com.dallevan.stubs.backend

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** List prices in minor units. */
private val PLANS = mapOf("monthly" to 399, "yearly" to 2999, "lifetime" to 7999)
private const val TRIAL_DAYS = 7

/** The supporters-board choice of an account: shown, anonymous. */
private class Board(@Volatile var shown: Boolean = false, @Volatile var anonymous: Boolean = false)

private fun BackendStub.status(account: BackendStub.Account): JsonObject {
    val board = account.area("plus.board") { Board() }
    return buildJsonObject {
        put("active", account.paid)
        put("plan", if (account.paid) "yearly" else null)
        put("paywall", true)
        put("trialDays", TRIAL_DAYS)
        putJsonObject("prices") {
            PLANS.forEach { (plan, amount) -> putJsonObject(plan) { put("amount", amount); put("currency", "usd") } }
        }
        put("supporterBoard", account.paid && board.shown)
        put("supporterAnonymous", board.anonymous)
    }
}

internal fun BackendStub.plusRoutes() {
    route("GET", "/plus/status") { call -> ok(status(call.user)) }
    route("POST", "/plus/checkout") { call ->
        val plan = call.field("plan")
        val amount = PLANS[plan] ?: throw HttpError(400, "UNKNOWN_PLAN")
        ok(buildJsonObject {
            put("url", "$baseUrl/checkout?session=${UUID.randomUUID()}")
            put("amountTotal", amount)
            put("currency", "usd")
            put("trialDays", if (plan == "yearly") TRIAL_DAYS else 0)
        })
    }
    route("PUT", "/plus/supporter-board") { call ->
        if (!call.user.paid) throw HttpError(402, "PLUS_REQUIRED")
        val board = call.user.area("plus.board") { Board() }
        board.shown = call.field("shown").toBoolean()
        board.anonymous = call.field("anonymous").toBoolean()
        ok(status(call.user))
    }
}
