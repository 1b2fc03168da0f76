/*
 * Pairs a subtitle's torrent file entry with its language, label and MIME type.
 */
package com.dallevan.app.data.torrent

data class TorrentSubtitleFile(
    val file: TorrentFileEntry,
    val language: String?,
    val label: String,
    val mimeType: String,
)
