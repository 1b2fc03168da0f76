package com.dallevan.app.data.torrent

/**
 * Tuning knobs for a torrent streaming session.
 */
data class TorrentStreamConfig(
    val readAheadBytes: Long = 64 * 1024 * 1024L, // 64 MB window kept buffered ahead of the playhead
    val startBufferBytes: Long = 8 * 1024 * 1024L, // contiguous bytes required before playback starts
    val maxStorageBytes: Long = 2 * 1024 * 1024 * 1024L, // on-disk cap for retained pieces
    val metadataTimeoutMs: Long = 90_000L, // ceiling to resolve a magnet into a real torrent
    val startTimeoutMs: Long = 120_000L, // ceiling to reach startBufferBytes before playing
    val stallTimeoutMs: Long = 60_000L, // ceiling with zero download progress mid-stream
    val connectionsLimit: Int = 60,
    val idlePauseMs: Long = 300_000L, // idle time before a session is paused
) {
    /**
     * With defaults, effectiveStartBytes is 8 MB; a 128 MB start buffer would be cut to the 64 MB
     * window.
     */
    init {
        // Only sizes are checked, and a zero or negative one throws IllegalArgumentException.
        // Timeouts and connectionsLimit are accepted as given.
        require(readAheadBytes > 0 && startBufferBytes > 0 && maxStorageBytes > 0) {
            "sizes must be positive"
        }
    }

    /** Bytes that must be buffered before the first byte is served, never more than the window. */
    val effectiveStartBytes: Long
        get() = minOf(startBufferBytes, readAheadBytes)
}
