package com.dallevan.app.data.torrent

import bt.magnet.MagnetUriParser

/**
 * A magnet link the engine can open: [uri] as given (with its trackers and x.pe peers) and its
 * [infoHash] in lower-case hex.
 */
data class MagnetLink(val infoHash: String, val uri: String) {
    companion object {
        /** Null when [uri] is no magnet link with exactly one BitTorrent info hash. */
        fun parse(uri: String): MagnetLink? = runCatching {
            MagnetLink(MagnetUriParser.lenientParser().parse(uri).torrentId.toString().lowercase(), uri)
        }.getOrNull()

        /** A link from a bare info hash (40 hex or 32 base32 characters); null when malformed. */
        fun fromInfoHash(infoHash: String): MagnetLink? = parse("magnet:?xt=urn:btih:${infoHash.trim()}")
    }
}
