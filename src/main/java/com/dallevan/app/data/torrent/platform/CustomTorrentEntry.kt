package com.dallevan.app.data.torrent.platform

import kotlinx.serialization.Serializable

/**
 * A custom torrent entry, identified by the key of the title it belongs to.
 */
@Serializable
data class CustomTorrentEntry(
    val titleKey: String,
    val url: String,
    val name: String? = null,
)
