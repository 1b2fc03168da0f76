package com.dallevan.app.data.model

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
