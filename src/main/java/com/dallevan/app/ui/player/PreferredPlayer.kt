package com.dallevan.app.ui.player

/**
 * The user's preferred playback backend. `wire` is the stable string form of each option.
 */
enum class PreferredPlayer(val wire: String) {
    BUILT_IN("builtin"),
    VLC("vlc"),
    ;

    /**
     * Exact, case-sensitive match; null or unknown strings give null.
     */
    companion object {
        /** Returns the matching option or null. */
        fun fromWire(value: String?): PreferredPlayer? = entries.firstOrNull { it.wire == value }
    }
}
