package com.dallevan.app.ui.player

/** Message for when playback yields only a placeholder clip instead of
 * the real video. */
internal const val PLACEHOLDER_MESSAGE =
  "This source isn't ready yet. Its debrid service may still be preparing the file. " +
    "Try again in a few minutes, or choose another source."

/** Files at or above this length are never treated as placeholders. */
internal const val PLACEHOLDER_MAX_MS = 2 * 60_000L

/**
 * True when a playing file looks like a placeholder: under 2 minutes
 * and shorter than a tenth of the runtime the metadata promises
 * (which must be at least 10 minutes).
 */
internal fun isPlaceholderVideo(durationMs: Long, runtimeMinutes: Int?): Boolean {
  // No runtime, no verdict: there is nothing to compare against.
  val runtime = runtimeMinutes ?: return false
  // Runtimes under 10 minutes and zero or negative durations never count as placeholders.
  if (runtime < 10 || durationMs <= 0) return false
  if (durationMs >= PLACEHOLDER_MAX_MS) return false
  // For example, runtime 90 gives 90 * 60_000 / 10 = 540_000 ms, so a 60_000 ms file qualifies.
  return durationMs < runtime * 60_000L / 10
}
