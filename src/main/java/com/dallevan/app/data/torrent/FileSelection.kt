/*
 * Result of choosing a file: the matching TorrentFileEntry, or one of two reasons none was chosen.
 */
package com.dallevan.app.data.torrent

sealed interface FileSelection {
    data class Found(val file: TorrentFileEntry) : FileSelection
    data object EpisodeNotFound : FileSelection
    data object NoVideo : FileSelection
}
