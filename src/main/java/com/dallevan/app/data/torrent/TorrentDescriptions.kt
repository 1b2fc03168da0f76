package com.dallevan.app.data.torrent

import java.net.InetAddress
import java.net.URI
import java.util.Locale

/** Path prefix of the URLs the loopback torrent server hands to the player. */
internal const val LOCAL_TORRENT_PATH = "/torrent/"

/** True for a URL served by the app's own loopback torrent server. */
fun isLocalTorrentUrl(url: String?): Boolean {
    val uri = runCatching { URI(url ?: return false) }.getOrNull() ?: return false
    return uri.scheme == "http" && uri.host == InetAddress.getLoopbackAddress().hostAddress &&
        uri.rawPath.orEmpty().startsWith(LOCAL_TORRENT_PATH)
}

/** One line for the loading screen: what the torrent engine is doing now. */
fun describeTorrentProgress(state: TorrentStreamState): String = when (state) {
    TorrentStreamState.Starting -> "Starting torrent…"
    is TorrentStreamState.FetchingMetadata ->
        if (state.peers == 0) "Looking for peers… ${state.elapsedMs / 1000}s"
        else "Fetching torrent info from ${peersLabel(state.peers)}…"
    is TorrentStreamState.Buffering -> {
        val percent = if (state.targetBytes > 0) state.bufferedBytes * 100 / state.targetBytes else 0
        val line = "Buffering ${percent.coerceIn(0, 100)}% · ${peersLabel(state.stats.peers)} · " +
            "${formatBytes(state.stats.downloadBytesPerSecond)}/s"
        describeTorrentStall(state.stats)?.let { "$line\n$it" } ?: line
    }
    is TorrentStreamState.Playing -> "Playing ${state.fileName}"
    is TorrentStreamState.Failed -> state.error.message
    TorrentStreamState.Closed -> "Torrent stopped."
}

/** A short note while the download makes no progress; null while it flows. */
fun describeTorrentStall(stats: TorrentStats): String? = when {
    !stats.stalled -> null
    stats.peers == 0 -> "No peers are sharing this torrent right now."
    else -> "Download stalled: waiting for data from ${peersLabel(stats.peers)}."
}

private fun peersLabel(peers: Int): String = if (peers == 1) "1 peer" else "$peers peers"

private fun formatBytes(bytes: Long): String = when {
    bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    else -> "${bytes / 1024} KB"
}
