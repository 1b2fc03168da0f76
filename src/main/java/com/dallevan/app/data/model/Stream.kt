package com.dallevan.app.data.model

import kotlinx.serialization.Serializable

/**
 * One playable source as an add-on sends it: a direct [url], a torrent [infoHash], or an
 * [externalUrl] to open outside the app. [id] and [provider] (the add-on's name) are not in
 * the add-on's JSON and are blank until the app fills them in.
 */
@Serializable
data class Stream(
    val id: String = "",
    val provider: String = "",
    val name: String? = null,
    val description: String? = null,
    val url: String? = null,
    val externalUrl: String? = null,
    val infoHash: String? = null,
)

/** Debrid service codes mapped to their display names. */
val DEBRID_NAMES = mapOf(
    "RD" to "Real-Debrid",
    "AD" to "AllDebrid",
    "PM" to "Premiumize",
    "DL" to "Debrid-Link",
    "TB" to "TorBox",
    "OC" to "Offcloud",
    "PP" to "PikPak",
    "ED" to "EasyDebrid",
)

/** Display name of the service, or its code when it is not known. */
fun DebridState.serviceName(): String = DEBRID_NAMES[service] ?: service
