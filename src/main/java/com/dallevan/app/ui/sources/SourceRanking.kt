package com.dallevan.app.ui.sources

import com.dallevan.app.data.model.Stream

private val RESOLUTION = Regex("""\b(2160p|4k|uhd|1440p|1080p|720p|576p|480p)\b""", RegexOption.IGNORE_CASE)
private val SEEDERS = Regex("""👤\s*(\d+)""")
private val SIZE = Regex("""(\d+(?:[.,]\d+)?)\s*(TB|GB|MB)\b""", RegexOption.IGNORE_CASE)

private val Stream.label: String get() = "${name.orEmpty()}\n${description.orEmpty()}"

/** Resolution rank named in the add-on's text: 4K highest, nothing named 0. */
internal val Stream.qualityRank: Int
    get() = when (RESOLUTION.find(label)?.value?.lowercase()) {
        "2160p", "4k", "uhd" -> 5
        "1440p" -> 4
        "1080p" -> 3
        "720p" -> 2
        "576p", "480p" -> 1
        else -> 0
    }

/** Seeders the add-on lists (as "👤 42"), 0 when none. */
internal val Stream.seeders: Int
    get() = SEEDERS.find(label)?.groupValues?.get(1)?.toIntOrNull() ?: 0

/** File size the add-on lists, in MB; 0 when none. */
internal val Stream.sizeMb: Double
    get() {
        val match = SIZE.find(label) ?: return 0.0
        val amount = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return 0.0
        return amount * when (match.groupValues[2].uppercase()) {
            "TB" -> 1024.0 * 1024.0
            "GB" -> 1024.0
            else -> 1.0
        }
    }

/** The streams best first for [sort]; equal ones keep the add-ons' order. */
internal fun List<Stream>.sortedFor(sort: SourceSort): List<Stream> = when (sort) {
    SourceSort.QUALITY -> sortedWith(compareByDescending<Stream> { it.qualityRank }.thenByDescending { it.seeders })
    SourceSort.SEEDERS -> sortedByDescending { it.seeders }
    SourceSort.SIZE -> sortedByDescending { it.sizeMb }
}
