package com.dallevan.app.data.torrent

/** A request to open a torrent: exactly one of magnet/torrentFile. */
class TorrentRequest(
    val magnet: MagnetLink?,
    val torrentFile: ByteArray?,
    val hint: FileHint = FileHint(),
    val peers: List<String> = emptyList(),
) {
    init {
        // Comparing the two null checks acts as XOR: both set or both null throws
        // IllegalArgumentException.
        require((magnet != null) != (torrentFile != null)) {
            "exactly one of magnet and torrentFile"
        }
    }
}
