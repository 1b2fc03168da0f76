// Stand-in for the app's backend (the hosts tv-proxy.example, streaming-api.example,
// api.streaming.example and streaming-backend.example), used by tests and the start harness.
// Not part of the app. It keeps everything in memory and computes every answer from what it
// holds and what it is sent. Sign-in is a plain stand-in (a QR session is approved by a test's
// call, as a phone would; passwords are checked against accounts registered here); Plus is a
// billing stand-in (every account unpaid unless a test's own call marks it paid).
package com.dallevan.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An error answer: [status] with the body {"error": [error]}. */
class HttpError(val status: Int, val error: String) : Exception(error)

/** An answer: [status] and a JSON [body] (null: none). */
class Reply(val status: Int, val body: String?)

class BackendStub {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** One registered account; areas keep their per-account state in [areas] (see [area]). */
    class Account(val id: String, val email: String, var password: String) {
        @Volatile var paid = false
        val areas = ConcurrentHashMap<String, Any>()

        @Suppress("UNCHECKED_CAST")
        fun <T : Any> area(key: String, create: () -> T): T = areas.getOrPut(key, create) as T
    }

    /** One request as a handler sees it. */
    inner class Call(val exchange: HttpExchange, val params: Map<String, String>, val account: Account?) {
        val json: Json get() = this@BackendStub.json
        val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        /** The signed-in account; routes registered with auth = true always have one. */
        val user: Account get() = account!!

        /** A string field of a JSON object body, or null when absent or null. */
        fun field(name: String): String? =
            (runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject)?.get(name)
                ?.let { (it as? JsonPrimitive)?.contentOrNull }

        fun <T> read(strategy: DeserializationStrategy<T>): T =
            runCatching { json.decodeFromString(strategy, body) }.getOrElse { throw HttpError(400, "BAD_REQUEST") }
    }

    private class Route(val method: String, val pattern: Regex, val names: List<String>, val auth: Boolean, val handler: (Call) -> Reply)

    val accounts = ConcurrentHashMap<String, Account>()

    /** A QR sign-in waiting for a phone: [accountId] is set once approved. */
    class QrSession(val expiresAt: Long, @Volatile var accountId: String? = null)

    val qrSessions = ConcurrentHashMap<String, QrSession>()

    /** Crash reports received, in order. */
    val crashReports = CopyOnWriteArrayList<JsonObject>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    /** Test controls: token lifetimes. */
    @Volatile var accessTokenTtlMs = 15 * 60_000L
    @Volatile var refreshTokenTtlMs = 30L * 24 * 3600_000L
    @Volatile var qrTtlMs = 10 * 60_000L

    /** Test control: while set, every request is answered with this status (a backend outage). */
    @Volatile var outage: Int? = null

    /** Test control: the latest app version the backend announces. */
    @Volatile var latestAppVersion = "1.0"

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        // One line per area; each area's routes live in its own file.
        authRoutes()
        profileRoutes()
        plusRoutes()
        streamingRoutes()
        crashRoutes()
        historyRoutes()
        syncRoutes()
        updateRoutes()
    }

    fun start(port: Int = 0): BackendStub {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Registers a route; `{name}` segments of [path] become [Call.params]. */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, pattern, names, auth, handler)
    }

    fun <T> ok(strategy: SerializationStrategy<T>, value: T, status: Int = 200) =
        Reply(status, json.encodeToString(strategy, value))

    fun ok(value: JsonElement, status: Int = 200) = Reply(status, value.toString())

    fun noContent() = Reply(204, null)

    // ---- accounts and tokens ----

    /** Test control: registers an account (what a sign-up on the web would do). */
    fun registerAccount(email: String, password: String): Account {
        if (accounts.values.any { it.email.equals(email, ignoreCase = true) }) throw HttpError(409, "EMAIL_TAKEN")
        return Account(UUID.randomUUID().toString(), email, password).also { accounts[it.id] = it }
    }

    fun account(email: String): Account = accounts.values.first { it.email.equals(email, ignoreCase = true) }

    /** Test control: marks an account paid (or unpaid again); nothing the app sends can do it. */
    fun setPaid(email: String, paid: Boolean = true) {
        account(email).paid = paid
    }

    /** Issues a token pair for [account], in the TokenPairResponse shape. */
    fun issueTokens(account: Account): JsonElement {
        val now = System.currentTimeMillis()
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = account.id to now + accessTokenTtlMs
        refreshTokens[refresh] = account.id to now + refreshTokenTtlMs
        return buildJsonObject {
            put("accessToken", access)
            put("accessTokenExpiresAt", Instant.ofEpochMilli(now + accessTokenTtlMs).toString())
            put("refreshToken", refresh)
            put("refreshTokenExpiresAt", Instant.ofEpochMilli(now + refreshTokenTtlMs).toString())
        }
    }

    /** Test control: approves a QR sign-in for the account of [email], as the person's phone would. */
    fun approveQr(token: String, email: String) {
        qrSessions.getValue(token).accountId = account(email).id
    }

    /** Trades a live refresh token for a new pair; the old refresh token is used up. */
    fun refreshTokens(refreshToken: String): JsonElement {
        val (accountId, expiresAt) = refreshTokens.remove(refreshToken) ?: throw HttpError(401, "INVALID_REFRESH_TOKEN")
        if (expiresAt <= System.currentTimeMillis()) throw HttpError(401, "INVALID_REFRESH_TOKEN")
        return issueTokens(accounts.getValue(accountId))
    }

    fun revokeRefreshToken(refreshToken: String) {
        refreshTokens.remove(refreshToken)
    }

    private fun accountOf(exchange: HttpExchange): Account? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val (accountId, expiresAt) = accessTokens[token] ?: return null
        return if (expiresAt > System.currentTimeMillis()) accounts[accountId] else null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            outage?.let { throw HttpError(it, "UNAVAILABLE") }
            val path = exchange.requestURI.path
            val candidates = routes.filter { it.pattern.matches(path) }
            val route = candidates.firstOrNull { it.method == exchange.requestMethod }
                ?: throw HttpError(if (candidates.isEmpty()) 404 else 405, "NOT_FOUND")
            val account = accountOf(exchange)
            if (route.auth && account == null) throw HttpError(401, "UNAUTHORIZED")
            val values = route.pattern.matchEntire(path)!!.groupValues.drop(1)
            route.handler(Call(exchange, route.names.zip(values).toMap(), account))
        } catch (error: HttpError) {
            Reply(error.status, buildJsonObject { put("error", error.error) }.toString())
        }
        val bytes = reply.body?.toByteArray()
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { exchange.responseBody.write(it) }
    }
}
