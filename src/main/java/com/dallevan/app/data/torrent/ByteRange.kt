/*
 * Turns an HTTP Range header and a known content length into one byte range, a whole-file result
 * or an unsatisfiable result. Only a single bytes=start-end, start- or -suffix form is honored;
 * empty, malformed or multi-range headers, or a length of zero or less, give Full.
 */
package com.dallevan.app.data.torrent

import java.util.Locale

fun parseRangeHeader(header: String?, length: Long): RangeRequest {
    val h = header?.trim().orEmpty()
    if (h.isEmpty() || length <= 0L) return RangeRequest.Full
    if (!h.lowercase(Locale.ROOT).startsWith("bytes=")) return RangeRequest.Full
    val spec = h.substring("bytes=".length).trim()
    // Multiple ranges (`a-b, c-d`) are treated as a full-file request.
    if (spec.contains(',')) return RangeRequest.Full

    val dash = spec.indexOf('-')
    if (dash < 0) return RangeRequest.Full
    val startStr = spec.substring(0, dash).trim()
    val endStr = spec.substring(dash + 1).trim()

    return when {
        // bytes=-N → last N bytes
        startStr.isEmpty() -> {
            val suffix = endStr.toLongOrNull()
            // With length 1000, bytes=-200 gives Partial(800, 999); bytes=-5000 clamps the start
            // to 0.
            if (suffix == null || suffix < 0L || endStr.any { !it.isDigit() }) RangeRequest.Full
            else if (suffix == 0L) RangeRequest.Unsatisfiable
            else RangeRequest.Partial((length - suffix).coerceAtLeast(0L), length - 1L)
        }
        startStr.any { !it.isDigit() } -> RangeRequest.Full
        else -> {
            // An all-digit start that overflows Long is past any length, so it is Unsatisfiable.
            val start = startStr.toLongOrNull() ?: return RangeRequest.Unsatisfiable
            val end = if (endStr.isEmpty()) {
                length - 1L
            } else {
                if (endStr.any { !it.isDigit() }) return RangeRequest.Full
                endStr.toLongOrNull() ?: (length - 1L)
            }
            // With length 1000, bytes=500-2000 gives Partial(500, 999), bytes=500-100 gives Full
            // and bytes=1000- gives Unsatisfiable.
            if (endStr.isNotEmpty() && end < start) RangeRequest.Full
            else if (start >= length) RangeRequest.Unsatisfiable
            else RangeRequest.Partial(start, minOf(end, length - 1L))
        }
    }
}
