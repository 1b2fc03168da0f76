package com.dallevan.app.data.sync

/**
 * Returns the time at which a removal may be retried: at least one millisecond after the
 * entry was written, or null when that time is not later than the previous send.
 */
internal fun removalRetryTime(nowMs: Long, sentAtMs: Long, entryWrittenAtMs: Long): Long? {
    // E.g. now 100, written at 150: sent at 120 gives 151, sent at 151 gives null.
    val safeNow = maxOf(nowMs, entryWrittenAtMs + 1L)
    return safeNow.takeIf { it > sentAtMs }
}
