/*
 * Holds a snapshot of torrent progress figures; every field defaults to zero or false, so
 * TorrentStats() reports no peers, no throughput and no stall.
 */
package com.dallevan.app.data.torrent

data class TorrentStats(
    val peers: Int = 0,
    val seeds: Int = 0,
    val downloadBytesPerSecond: Long = 0,
    val bufferedAheadBytes: Long = 0,
    val stalled: Boolean = false,
)
