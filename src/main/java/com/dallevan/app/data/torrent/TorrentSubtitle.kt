package com.dallevan.app.data.torrent

/** A subtitle exposed to the player in [TorrentStreamState.Playing]. */
data class TorrentSubtitle(
    val url: String,
    val label: String,
    val language: String?,
    val mimeType: String,
)
