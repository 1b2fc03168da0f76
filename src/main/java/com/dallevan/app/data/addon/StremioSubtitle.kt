package com.dallevan.app.data.addon

import kotlinx.serialization.Serializable

/** One subtitle file as an add-on lists it: the file's [url] and its language code [lang]. */
@Serializable
data class StremioSubtitle(
    val id: String? = null,
    val url: String? = null,
    val lang: String? = null,
)
