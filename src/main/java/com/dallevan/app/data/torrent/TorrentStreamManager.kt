package com.dallevan.app.data.torrent

import android.content.Context
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.torrent.platform.TorrentPlayback
import java.io.File
import java.net.URL

/**
 * Opens torrent streams. Each torrent keeps its data under cacheDir/torrents/<info hash>, kept
 * after close so a retry resumes; the oldest closed ones go first when the whole passes
 * [TorrentStreamConfig.maxStorageBytes], and [purgeStaleStorage] drops all that aren't open.
 */
class TorrentStreamManager(
    context: Context,
    private val config: TorrentStreamConfig = TorrentStreamConfig(),
) {
    private val root = File(context.applicationContext.cacheDir, "torrents")
    // Peers every magnet also asks (host:port, comma separated), from the dallevan.torrentPeers setting.
    private val peers: List<String> get() = System.getProperty("dallevan.torrentPeers").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    // Info hash -> number of open playbacks using its storage.
    private val inUse = mutableMapOf<String, Int>()

    /** The torrent behind [stream], or null for a stream the player plays directly. */
    fun refFor(stream: Stream): TorrentRef? {
        val url = stream.url?.trim().orEmpty()
        val infoHash = stream.infoHash?.takeIf { it.isNotBlank() }
        return when {
            url.startsWith("magnet:", ignoreCase = true) ->
                MagnetLink.parse(url)?.let { TorrentRef.Magnet(it) } ?: TorrentRef.Invalid("This magnet link can't be read.")
            url.substringBefore('?').endsWith(".torrent", ignoreCase = true) -> TorrentRef.TorrentFile(url)
            url.isNotEmpty() -> null
            infoHash != null ->
                MagnetLink.fromInfoHash(infoHash)?.let { TorrentRef.Magnet(it) }
                    ?: TorrentRef.Invalid("This torrent's info hash isn't valid.")
            else -> null
        }
    }

    /** Starts streaming [stream]; for a series the file of [season] / [episode] is picked. */
    fun open(stream: Stream, season: Int?, episode: Int?): TorrentPlayback {
        val ref = refFor(stream)
        val hint = FileHint(season = season, episode = episode)
        return TorrentPlayback(config, ::claim, ::release) {
            when (ref) {
                is TorrentRef.Magnet -> TorrentRequest(magnet = ref.link, torrentFile = null, hint = hint, peers = peers)
                is TorrentRef.TorrentFile -> TorrentRequest(magnet = null, torrentFile = download(ref.url), hint = hint)
                is TorrentRef.Invalid -> throw TorrentStreamException(TorrentErrorKind.INVALID_SOURCE, ref.message)
                null -> throw TorrentStreamException(TorrentErrorKind.INVALID_SOURCE, "This source isn't a torrent.")
            }
        }
    }

    /** Deletes the data of every torrent that no playback has open. */
    fun purgeStaleStorage() {
        synchronized(inUse) {
            root.listFiles().orEmpty().filter { it.name !in inUse }.forEach { it.deleteRecursively() }
        }
    }

    private fun claim(infoHash: String): File = synchronized(inUse) {
        inUse[infoHash] = (inUse[infoHash] ?: 0) + 1
        val dir = File(root, infoHash).apply { mkdirs(); setLastModified(System.currentTimeMillis()) }
        var total = sizeOf(root)
        root.listFiles().orEmpty().filter { it.name !in inUse }.sortedBy { it.lastModified() }.forEach { old ->
            if (total > config.maxStorageBytes) {
                total -= sizeOf(old)
                old.deleteRecursively()
            }
        }
        dir
    }

    private fun release(infoHash: String) = synchronized(inUse) {
        val left = (inUse[infoHash] ?: 1) - 1
        if (left > 0) inUse[infoHash] = left else inUse.remove(infoHash)
        File(root, infoHash).setLastModified(System.currentTimeMillis())
    }

    private fun sizeOf(dir: File): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }

    private fun download(url: String): ByteArray = try {
        URL(url).openConnection().run {
            connectTimeout = 15_000
            readTimeout = 30_000
            getInputStream().use { it.readBytes() }
        }
    } catch (e: Exception) {
        throw TorrentStreamException(TorrentErrorKind.INVALID_SOURCE, "The .torrent file couldn't be downloaded.", e)
    }
}
