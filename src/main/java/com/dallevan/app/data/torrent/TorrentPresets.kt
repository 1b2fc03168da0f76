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
        maxStorageBytes = storage.bytes,
    )

/** Buffer choices: the window kept ahead of the playhead and the bytes needed before playing. */
enum class TorrentBuffer(val readAheadBytes: Long, val startBufferBytes: Long) {
    SMALL(32 * MB, 4 * MB),
    STANDARD(64 * MB, 8 * MB),
    LARGE(128 * MB, 16 * MB),
}

/** Storage choices: the on-disk cap for torrent data. */
enum class TorrentStorageLimit(val bytes: Long) {
    GB_1(1024 * MB),
    GB_2(2048 * MB),
    GB_4(4096 * MB),
}
