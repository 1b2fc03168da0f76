package com.dallevan.app.ui.player

enum class SubtitleSize(
    val wire: String,
    val label: String,
    /** libVLC `freetype-rel-fontsize`; a larger value gives smaller text. */
    val vlcRelFontSize: Int,
    // Subtitle text size as a fraction.
    val fraction: Float,
) {
    /**
     * A larger vlcRelFontSize pairs with a smaller fraction, so both renderers agree on the order
     * of sizes.
     */
    SMALL("small", "Small", 20, 0.0426f),
    MEDIUM("medium", "Medium", 16, 0.0533f),
    LARGE("large", "Large", 12, 0.07f),
    EXTRA_LARGE("extra_large", "Extra large", 9, 0.09f);

    companion object {
        val DEFAULT: SubtitleSize = MEDIUM
        /**
         * A null or unknown wire value falls back to MEDIUM.
         */
        fun fromWire(value: String?): SubtitleSize =
            entries.firstOrNull { it.wire == value } ?: DEFAULT
    }
}
