package com.dallevan.app.data.torrent

/** Why a torrent stream failed; carried by [TorrentStreamException]. */
enum class TorrentErrorKind {
    /** The magnet link, info hash or .torrent file can't be read. */
    INVALID_SOURCE,
    /** No peer sent the torrent's metadata within the metadata timeout. */
    NO_PEERS,
    /** The start buffer wasn't filled within the start timeout. */
    TIMEOUT,
    /** No download progress for the stall timeout while playing. */
    STALLED,
    /** The torrent holds no video file. */
    NO_VIDEO,
    /** The torrent holds videos, but none for the requested episode. */
    EPISODE_NOT_FOUND,
    /** The BitTorrent engine stopped with an error. */
    ENGINE,
}
