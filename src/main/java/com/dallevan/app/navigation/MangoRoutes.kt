package com.dallevan.app.navigation

import com.dallevan.app.data.model.ContentType
import java.net.URLEncoder

/**
 * Builds the routes the graph registers. Free-text segments are URL-encoded (the screens decode
 * them with URLDecoder); a type is its ContentType name; a missing season or episode is "null".
 */
object MangoRoutes {
    private fun encode(segment: String): String = URLEncoder.encode(segment, "UTF-8")

    fun detail(providerId: String, type: ContentType, id: String): String =
        "detail/${encode(providerId)}/${type.name}/${encode(id)}"

    fun sources(
        providerId: String,
        type: ContentType,
        id: String,
        season: Int? = null,
        episode: Int? = null,
        skipAutoSelect: Boolean = false,
    ): String = "sources/${encode(providerId)}/${type.name}/${encode(id)}/$season/$episode/$skipAutoSelect"

    fun player(providerId: String, type: ContentType, id: String, season: Int?, episode: Int?, streamId: String): String =
        "player/${encode(providerId)}/${type.name}/${encode(id)}/$season/$episode/${encode(streamId)}"

    fun streaming(service: String): String = "streaming/${encode(service)}"

    /** [intent] is "login" or "register". */
    fun authMethod(intent: String): String = "auth/method/$intent"

    fun authQr(intent: String): String = "auth/qr/$intent"

    fun authPassword(intent: String): String = "auth/password/$intent"
}

/** The route a top-bar label opens, or null for a label with none. */
fun routeForNavLabel(label: String): String? = when (label) {
    "Home" -> "home"
    "Movies" -> "movies"
    "TV Shows" -> "tv_shows"
    "Anime" -> "anime"
    "Search" -> "search"
    "My List" -> "my_list"
    "Settings" -> "settings"
    "Sign In" -> "auth/start"
    "Profiles" -> "profiles"
    else -> null
}

@JvmName("routeForNavLabelOf")
fun String.routeForNavLabel(): String? = routeForNavLabel(this)

/**
 * Routes a guest is asked to sign in for: settings (guests see "Sign In" in its place) and the
 * profiles, which only an account has. The add-on installer asks guests itself (its onSignIn).
 */
fun routeNeedsAccount(route: String): Boolean = route == "settings" || route == "profiles"
