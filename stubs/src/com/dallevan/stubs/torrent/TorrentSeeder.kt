// Stand-in for the BitTorrent swarm, used by tests and the start harness. Not part of the app.
// A second BitTorrent client (the same engine library) on 127.0.0.1 that seeds one file made
// from the bytes it is given. The app's engine reaches it without trackers or DHT through the
// x.pe peer address in [magnetUri]. With seed = false it only makes the torrent: nobody seeds it.
package com.dallevan.stubs.torrent

import bt.Bt
import bt.data.file.FileSystemStorage
import bt.metainfo.MetadataService
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.runtime.Config
import bt.torrent.maker.TorrentBuilder
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.function.Supplier

class TorrentSeeder(
    bytes: ByteArray,
    val fileName: String = "sample.mp4",
    pieceSize: Int = 16 * 1024,
    port: Int = 0,
    seed: Boolean = true,
) : Closeable {
    private val dir: File = Files.createTempDirectory("seeder").toFile()

    /** The .torrent file's bytes; the same file is written beside the data as [torrentFile]. */
    val torrentBytes: ByteArray

    /** The .torrent file on disk, for the .torrent (file:) path. */
    val torrentFile: File

    /** Lower-case hex info hash of the seeded torrent. */
    val infoHash: String

    val port: Int = if (port != 0) port else ServerSocket(0).use { it.localPort }
    private val host: String = InetAddress.getLoopbackAddress().hostAddress

    /** A magnet link carrying this seeder as its peer (x.pe). */
    val magnetUri: String get() = "magnet:?xt=urn:btih:$infoHash&dn=$fileName&x.pe=$host:$port"

    private val client: BtClient?

    init {
        val data = File(dir, "data").apply { mkdirs() }
        val file = File(data, fileName).apply { writeBytes(bytes) }
        torrentBytes = TorrentBuilder().rootPath(data.toPath()).addFile(file.toPath()).pieceSize(pieceSize).build()
        torrentFile = File(dir, "$fileName.torrent").apply { writeBytes(torrentBytes) }
        val torrent = MetadataService().fromByteArray(torrentBytes)
        infoHash = torrent.torrentId.toString().lowercase()
        val config = Config().apply {
            acceptorAddress = InetAddress.getLoopbackAddress()
            acceptorPort = this@TorrentSeeder.port
        }
        client = if (!seed) null else {
            val runtime = BtRuntime.builder(config).disableLocalServiceDiscovery().build()
            Bt.client(runtime).storage(FileSystemStorage(data)).torrent(Supplier { torrent }).build()
                .also { it.startAsync() }
        }
    }

    override fun close() {
        runCatching { client?.stop() }
        dir.deleteRecursively()
    }
}
