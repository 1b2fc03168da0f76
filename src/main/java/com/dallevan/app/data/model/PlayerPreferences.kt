package com.dallevan.app.data.model

/** Player settings of the profile. A null [defaultSubtitleLanguage] means none is preferred. */
data class PlayerPreferences(
    val autoplayNextEpisode: Boolean = true,
    val skipIntroEnabled: Boolean = true,
    val subtitlesEnabled: Boolean = false,
    val defaultSubtitleLanguage: String? = null,
)
