package com.dallevan.app.ui.player

/**
 * Process-scoped counter of how many sources have been tried for the current title.
 * The counter resets when the title changes or after a period of inactivity.
 */
object SourceAttempts {

    /** Inactivity beyond which the counter resets even without a title change. */
    private const val SITTING_MS = 10 * 60_000L

    private var lastKey: String? = null
    private var lastAt = 0L
    private var count = 0

    /** Advances and returns the attempt counter for [titleKey] at [now]:
     *  it increments the count when the title is the same and still within
     *  [SITTING_MS], or starts again at 1 otherwise. */
    @Synchronized
    fun next(titleKey: String, now: Long = System.currentTimeMillis()): Int {
        // Since lastKey starts null, the first call always returns 1. Calls at 0 and exactly
        // 600,000 ms return 2. A clock moving backwards also counts as the same sitting.
        count = if (titleKey == lastKey && now - lastAt <= SITTING_MS) count + 1 else 1
        lastKey = titleKey
        lastAt = now
        return count
    }
}
