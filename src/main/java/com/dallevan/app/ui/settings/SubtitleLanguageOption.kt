/*
 * Pairs a display label with a code that may be null.
 */
package com.dallevan.app.ui.settings

data class SubtitleLanguageOption(
    val code: String?,
    val label: String
)
