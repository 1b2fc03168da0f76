package com.dallevan.app.data.addon

/**
 * One subtitle track offered by an addon, with the addon's name, the track's language
 * code and display name, and the URL of the subtitle file.
 */
data class AddonSubtitle(
    val addonName: String,
    val languageCode: String,
    val languageName: String,
    val url: String
)
