package com.dallevan.app.data.provider

import com.dallevan.app.data.model.Content

/** The blocked genre names, trimmed and lower-cased, for matching regardless of case. */
fun blockedGenreSet(genres: List<String>): Set<String> = genres.map { it.trim().lowercase() }.toSet()

/** True when any of [content]'s genres is in [blocked] (a set from [blockedGenreSet]). */
fun isBlockedBy(content: Content, blocked: Set<String>): Boolean =
    content.genres.any { it.name.trim().lowercase() in blocked }

fun List<Content>.withoutBlocked(blocked: Set<String>): List<Content> =
    if (blocked.isEmpty()) this else filterNot { isBlockedBy(it, blocked) }

/** Genre [names] without the blocked ones. */
fun withoutBlockedNames(names: List<String>, blocked: Set<String>): List<String> =
    names.filterNot { it.trim().lowercase() in blocked }
