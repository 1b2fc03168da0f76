package com.dallevan.app.data.torrent

/** A torrent source: a magnet link, a .torrent file URL, or an invalid input with its message. */
sealed interface TorrentRef {
    /**
     * Sealed, so a when over these three cases needs no else branch.
     */
    data class Magnet(val link: MagnetLink) : TorrentRef
    data class TorrentFile(val url: String) : TorrentRef
    data class Invalid(val message: String) : TorrentRef
}
