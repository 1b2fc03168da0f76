package com.dallevan.app.util

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * ISO-8601 instants as exchanged with the backend: written in UTC with milliseconds
 * (2024-03-01T12:00:00.000Z), read with any offset.
 */
object Iso8601 {
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** Epoch millis of [value], or null when it is not an ISO-8601 instant with an offset. */
    fun parseToEpochMillis(value: String): Long? =
        runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()

    fun format(epochMillis: Long): String = formatter.format(Instant.ofEpochMilli(epochMillis))
}
