package com.dallevan.app.data.torrent

/**
 * Binary megabyte, 1024 × 1024 = 1,048,576 bytes; Long factors keep multiples from overflowing
 * Int.
 */
private const val MB = 1024L * 1024L

/** Maps the buffer and storage choices to a config; all other settings keep their defaults. */
fun torrentConfigFor(buffer: TorrentBuffer, storage: TorrentStorageLimit): TorrentStreamConfig =
    TorrentStreamConfig(
        readAheadBytes = buffer.readAheadBytes,
        startBufferBytes = buffer.startBufferBytes,
        storageLimitBytes = storage.bytes,
    )
