package com.dallevan.app.data.model

/** One episode of a show. [id] is the add-on's video id, blank when it gave none. */
data class Episode(
    val id: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val description: String = "",
    val runtimeMinutes: Int? = null,
    val thumbnailUrl: String? = null,
)
