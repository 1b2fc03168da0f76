/*
 * Subtitle color choices, each holding a stored wire string, a display label and a 24-bit RGB
 * value. fromWire maps null or unknown strings to WHITE.
 */
package com.dallevan.app.ui.player

enum class SubtitleColor(
    val wire: String,
    val label: String,
    val rgb: Int,
) {
    WHITE("white", "White", 0xFFFFFF),
    YELLOW("yellow", "Yellow", 0xFFFF00),
    CYAN("cyan", "Cyan", 0x00FFFF),
    GREEN("green", "Green", 0x00FF00);

    /** Opaque ARGB form of [rgb]. */
    val argb: Int get() = 0xFF000000.toInt() or rgb

    companion object {
        val DEFAULT: SubtitleColor = WHITE
        fun fromWire(value: String?): SubtitleColor =
            entries.firstOrNull { it.wire == value } ?: DEFAULT
    }
}
