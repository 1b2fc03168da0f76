package com.dallevan.app.ui.player

import com.dallevan.app.data.network.PlaybackOutcomeDto

/**
 * Tracker of a single playback session's health. Fed by the player callbacks and
 * [finish]ed once; it then posts one outcome via [report].
 *
 * [clock] defaults to wall-clock time.
 */
internal class PlaybackHealthTracker(
    private val engine: String,
    private val deviceModel: String?,
    private val resolution: String?,
    private val codec: String?,
    private val hdr: String?,
    private val sourcesTried: Int,
    private val report: (PlaybackOutcomeDto) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val openedAt = clock()
    private var startMs: Long? = null
    private var watchedMs = 0L
    private var playingSince: Long? = null
    private var ended = false
    private var errorKind: String? = null
    private var finished = false

    fun onPlaying() {
        if (finished) return
        val now = clock()
        // Start delay is measured from construction to the first onPlaying only; later resumes
        // never overwrite it.
        if (startMs == null) startMs = now - openedAt
        // A repeated onPlaying keeps the open interval rather than restarting it and dropping the
        // time already played.
        if (playingSince == null) playingSince = now
    }

    fun onPaused() = settle()

    fun onEnded() {
        settle()
        ended = true
    }

    fun onError(kind: String) {
        if (finished) return
        settle()
        // Only the first error is kept, cut to 200 characters.
        if (errorKind == null) errorKind = kind.take(200)
    }

    // Completed vs short vs error: decides what the session earned.
    fun outcome(): String = when {
        // Order matters: reaching the end or 30 s of watching counts as ok even if an error
        // followed.
        ended || watchedMs >= SHORT_WATCH_MS -> "ok"
        errorKind != null -> "error"
        startMs == null -> "never_started"
        else -> "short"
    }

    // Close the session and report once. Idempotent — repeated finishes are no-ops.
    fun finish() {
        if (finished) return
        settle()
        // Set before report, so a finish called again from inside report returns without posting
        // twice.
        finished = true
        report(
            PlaybackOutcomeDto(
                engine = engine,
                deviceModel = deviceModel,
                resolution = resolution,
                codec = codec,
                hdr = hdr,
                startMs = startMs,
                watchedMs = watchedMs,
                outcome = outcome(),
                errorKind = errorKind,
                sourcesTried = sourcesTried,
            ),
        )
    }

    // Close the current play interval into [watchedMs].
    private fun settle() {
        val since = playingSince
        if (since != null) {
            // Clamped so a clock that steps backwards never subtracts watch time.
            watchedMs += (clock() - since).coerceAtLeast(0L)
            playingSince = null
        }
    }
}
