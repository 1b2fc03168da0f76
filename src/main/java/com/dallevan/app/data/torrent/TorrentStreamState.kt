/*
 * Models a session's state as a sealed set of cases, so a when over them can be exhaustive; only
 * Buffering and Playing carry TorrentStats.
 */
package com.dallevan.app.data.torrent

/**
 * Lifecycle of a torrent streaming session.
 */
sealed interface TorrentStreamState {
    data object Starting : TorrentStreamState
    data class FetchingMetadata(val peers: Int, val elapsedMs: Long) : TorrentStreamState
    /**
     * Progress here is bufferedBytes out of targetBytes.
     */
    data class Buffering(
        val bufferedBytes: Long,
        val targetBytes: Long,
        val fileName: String,
        val stats: TorrentStats,
    ) : TorrentStreamState
    data class Playing(
        val url: String,
        val fileName: String,
        val fileSize: Long,
        val stats: TorrentStats,
        val subtitles: List<TorrentSubtitle> = emptyList(),
    ) : TorrentStreamState
    /**
     * The wrapped exception keeps its TorrentErrorKind.
     */
    data class Failed(val error: TorrentStreamException) : TorrentStreamState
    data object Closed : TorrentStreamState
}
