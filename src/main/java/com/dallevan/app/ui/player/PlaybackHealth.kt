package com.dallevan.app.ui.player

import kotlin.text.Regex
import kotlin.text.RegexOption

// Sessions that watched less than this without reaching the end are reported as short.
internal const val SHORT_WATCH_MS = 30_000L

// The HDR/DV format a source advertises, read from its release title, as a short label.
internal fun hdrLabelOf(releaseTitle: String): String? = when {
    // Dolby Vision is checked first, so a title naming both DV and HDR10 is labelled Dolby Vision.
    releaseTitle.contains(Regex("dolby[ .-]?vision|\\bdovi\\b|\\bdv\\b", RegexOption.IGNORE_CASE)) -> "Dolby Vision"
    releaseTitle.contains(Regex("hdr10\\+?|\\bhdr\\b", RegexOption.IGNORE_CASE)) -> "HDR"
    else -> null
}
