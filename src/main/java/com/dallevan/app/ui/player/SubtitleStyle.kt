package com.dallevan.app.ui.player

/**
 * libVLC options that apply the chosen subtitle size (`freetype-rel-fontsize`) and
 * color (`freetype-color`) to subtitles rendered by libVLC. Without these, libVLC
 * uses its own defaults. Written as `--key=value` options.
 */
fun subtitleVlcOptions(size: SubtitleSize, color: SubtitleColor): List<String> = listOf(
    "--freetype-rel-fontsize=${size.vlcRelFontSize}",
    "--freetype-color=${color.rgb}",
)
