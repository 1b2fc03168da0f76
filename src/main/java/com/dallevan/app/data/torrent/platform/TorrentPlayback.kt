/*
 * Drives one torrent from a request to a playable loopback URL. A single scheduled worker thread
 * runs start, a periodic tick and the engine stop. Engine callbacks and HTTP connection threads
 * touch the volatile fields. start builds the runtime and client with WindowSelector as the piece
 * selector. onMetadata picks the file and opens the window, and onFilesChosen takes the storage
 * unit and bitfield and enters Buffering. tick then switches to Playing once the start buffer is
 * contiguous, launching the server, whose reads move the window to each playhead. Failed and
 * Closed are final, because set refuses to leave them.
 */
package com.dallevan.app.data.torrent.platform

import bt.Bt
import bt.data.Bitfield
import bt.data.StorageUnit
import bt.data.file.FileSystemStorage
import bt.metainfo.IMetadataService
import bt.metainfo.Torrent
import bt.metainfo.TorrentFile
import bt.metainfo.TorrentId
import bt.net.ConnectionKey
import bt.protocol.Protocols
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.runtime.Config
import bt.torrent.PieceStatistics
import bt.torrent.TorrentRegistry
import bt.torrent.fileselector.FilePriority
import bt.torrent.selector.PieceSelector
import com.dallevan.app.data.torrent.FileHint
import com.dallevan.app.data.torrent.FileSelection
import com.dallevan.app.data.torrent.LOCAL_TORRENT_PATH
import com.dallevan.app.data.torrent.TorrentErrorKind
import com.dallevan.app.data.torrent.TorrentFileEntry
import com.dallevan.app.data.torrent.TorrentRequest
import com.dallevan.app.data.torrent.TorrentStats
import com.dallevan.app.data.torrent.TorrentStreamConfig
import com.dallevan.app.data.torrent.TorrentStreamException
import com.dallevan.app.data.torrent.TorrentStreamState
import com.dallevan.app.data.torrent.selectFile
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Supplier
import java.util.stream.IntStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Period of the tick that updates stats and checks the timeouts.
 */
private const val TICK_MS = 500L
// Short of data with no progress for this long shows the stall note; the configured timeouts
// decide when it fails.
private const val STALL_NOTE_MS = 3_000L

/**
 * One torrent stream over the BitTorrent engine. It loads the [TorrentRequest], fetches the
 * metadata, picks the file for the hint, downloads it in order inside the read-ahead window and,
 * once the start buffer is in, serves it on a loopback URL with Range support.
 * [state] goes Starting -> FetchingMetadata (magnets) -> Buffering -> Playing, or to Failed;
 * [close] stops everything and ends in Closed.
 */
class TorrentPlayback internal constructor(
    private val config: TorrentStreamConfig,
    private val claimStorage: (String) -> File,
    private val releaseStorage: (String) -> Unit,
    private val load: () -> TorrentRequest,
) {
    /**
     * Only set and close write this. set guards the final states, while close forces Closed
     * directly.
     */
    private val _state = MutableStateFlow<TorrentStreamState>(TorrentStreamState.Starting)
    val state: StateFlow<TorrentStreamState> = _state.asStateFlow()

    // Starts, ticks and stops run on this one thread, so they never overlap.
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "torrent-playback").apply { isDaemon = true }
    }
    /**
     * Shared with the engine as its piece selector; moveWindow retargets it from ticks and HTTP
     * reads.
     */
    private val window = WindowSelector()
    /**
     * Bitfield per peer connection, kept current by engine events and used only to count seeds.
     */
    private val peerBitfields = ConcurrentHashMap<ConnectionKey, Bitfield>()

    /**
     * Written in start and cleared in stopEngine, both on the worker, and read by ticks on the
     * same thread.
     */
    private var runtime: BtRuntime? = null
    private var client: BtClient? = null
    private var server: TorrentHttpServer? = null
    private var infoHash: String? = null
    private var torrentId: TorrentId? = null

    /**
     * Written on engine callback threads and read by ticks and HTTP read threads, hence volatile.
     */
    @Volatile private var torrent: Torrent? = null
    @Volatile private var chosen: TorrentFile? = null
    @Volatile private var entry: TorrentFileEntry? = null
    @Volatile private var unit: StorageUnit? = null
    @Volatile private var bitfield: Bitfield? = null
    @Volatile private var playhead = 0L

    /**
     * Timing bookkeeping touched only on the worker: by start, tick, play and the task
     * onFilesChosen posts.
     */
    private var startedAt = 0L
    private var lastTickAt = 0L
    private var lastProgressAt = 0L
    private var lastDownloaded = 0L

    /**
     * start is queued rather than run here, so load, which may download a .torrent, never blocks
     * the caller.
     */
    init {
        worker.execute(::start)
    }

    /** Stops the engine and the loopback server and frees the storage; the state ends in Closed. */
    fun close() {
        // Closed is set before the stop is queued, so a blocked read and any later set see it at
        // once.
        _state.value = TorrentStreamState.Closed
        // shutdownNow runs after stopEngine and cancels the periodic tick. runCatching covers a
        // worker already shut down, as on a second close.
        runCatching { worker.execute { stopEngine(); worker.shutdownNow() } }
    }

    private fun start() {
        try {
            val request = load()
            // If close came in while load ran, nothing is built.
            if (_state.value == TorrentStreamState.Closed) return
            // Local service discovery (LAN multicast) stays off: peers come from the link and trackers.
            val rt = BtRuntime.builder(btConfig()).disableLocalServiceDiscovery().build()
            runtime = rt
            // A .torrent file yields metainfo directly. For a magnet it stays null and the engine
            // fetches the metadata from peers.
            val metainfo = request.torrentFile?.let { rt.service(IMetadataService::class.java).fromByteArray(it) }
            // The lowercase info hash names the storage directory and the URL path.
            val hash = request.magnet?.infoHash ?: metainfo!!.torrentId.toString().lowercase()
            val id = TorrentId.fromBytes(Protocols.fromHex(hash))
            torrentId = id
            // The directory counts as in use until stopEngine releases it.
            val storage = FileSystemStorage(claimStorage(hash))
            infoHash = hash
            // The file selector skips every file except the one onMetadata chose.
            val builder = Bt.client(rt).storage(storage).selector(window)
                .afterTorrentFetched { onMetadata(it, request.hint) }
                .fileSelector { file -> if (file == chosen) FilePriority.NORMAL_PRIORITY else FilePriority.SKIP }
                .afterFilesChosen { chosen?.let { onFilesChosen(rt, storage.getUnit(torrent, it)) } }
            // Extra peers are appended to the magnet as x.pe parameters, one per peer.
            if (metainfo != null) builder.torrent(Supplier { metainfo })
            else builder.magnet(request.magnet!!.uri + request.peers.joinToString("") { "&x.pe=$it" })
            // Keeps peerBitfields per connection, dropping a peer's entry when it disconnects.
            rt.eventSource
                .onPeerBitfieldUpdated(id) { peerBitfields[it.connectionKey] = it.bitfield }
                .onPeerDisconnected(id) { peerBitfields.remove(it.connectionKey) }
            val c = builder.build()
            client = c
            startedAt = now()
            // Only magnets show FetchingMetadata; a .torrent stays in Starting until its files are
            // chosen.
            if (metainfo == null) set(TorrentStreamState.FetchingMetadata(0, 0))
            // Any completion, even one without an error, counts as the engine stopping. After
            // Closed or an earlier failure, set ignores it.
            c.startAsync().whenComplete { _, error ->
                fail(TorrentErrorKind.ENGINE, "The torrent engine stopped.", error)
            }
            // An exception escaping a scheduled task would cancel the schedule silently, so tick
            // failures become a Failed state instead.
            worker.scheduleWithFixedDelay({
                runCatching(::tick).onFailure { fail(TorrentErrorKind.ENGINE, "The torrent engine stopped.", it) }
            }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        } catch (e: TorrentStreamException) {
            fail(e)
        } catch (e: Exception) {
            fail(TorrentErrorKind.ENGINE, "The torrent engine couldn't start.", e)
        }
    }

    private fun btConfig() = Config().apply {
        // Binds a throwaway socket to learn a free port, closes it, and hands that port to the
        // engine.
        acceptorPort = ServerSocket(0).use { it.localPort }
        maxPeerConnections = config.connectionsLimit
        maxPeerConnectionsPerTorrent = config.connectionsLimit
        // A peer left idle by a full read-ahead window is asked again soon after the window moves.
        timeoutedAssignmentPeerBanDuration = Duration.ofSeconds(5)
    }

    private fun onMetadata(meta: Torrent, hint: FileHint) {
        // Offsets accumulate through the file list: files of 100 and 250 bytes get offsets 0 and
        // 100.
        var offset = 0L
        val files = meta.files.mapIndexed { i, f ->
            TorrentFileEntry(i, f.pathElements.joinToString("/"), f.size, offset).also { offset += f.size }
        }
        when (val selection = selectFile(files, hint)) {
            is FileSelection.Found -> {
                torrent = meta
                entry = selection.file
                chosen = meta.files[selection.file.index]
                // Opens the window at the chosen file's first byte, so the engine fetches its
                // start first.
                moveWindow(0)
            }
            FileSelection.NoVideo -> fail(TorrentErrorKind.NO_VIDEO, "This torrent holds no video file.")
            FileSelection.EpisodeNotFound ->
                fail(TorrentErrorKind.EPISODE_NOT_FOUND, "This torrent holds no file for this episode.")
        }
    }

    private fun onFilesChosen(rt: BtRuntime, storageUnit: StorageUnit) {
        // The descriptor's bitfield tells reads and buffer counts which pieces are verified.
        val descriptor = rt.service(TorrentRegistry::class.java).getDescriptor(torrent!!.torrentId).get()
        unit = storageUnit
        bitfield = descriptor.dataDescriptor.bitfield
        // Posted to the worker so the reset doesn't race a tick. The start timeout then counts
        // from here, not from the metadata fetch.
        worker.execute {
            val file = entry ?: return@execute
            startedAt = now()
            lastTickAt = startedAt
            lastProgressAt = startedAt
            set(TorrentStreamState.Buffering(contiguousFrom(0), targetBytes(file), file.name, TorrentStats()))
        }
    }

    private fun tick() {
        val now = now()
        val session = torrentId?.let { id ->
            runtime?.service(TorrentRegistry::class.java)?.getDescriptor(id)?.flatMap { it.sessionState }?.orElse(null)
        }
        // Zero while no session exists yet.
        val peers = session?.connectedPeers?.size ?: 0
        when (val current = _state.value) {
            is TorrentStreamState.FetchingMetadata ->
                if (now - startedAt >= config.metadataTimeoutMs) {
                    fail(TorrentErrorKind.NO_PEERS, "No peers sent this torrent's details in time.")
                } else {
                    set(TorrentStreamState.FetchingMetadata(peers, now - startedAt))
                }
            is TorrentStreamState.Buffering -> {
                val file = entry ?: return
                val stats = stats(file, peers, session?.downloaded ?: 0L, now)
                val buffered = contiguousFrom(0)
                when {
                    // The target is the start buffer capped by the file size: with 8 MiB of start
                    // bytes, a 5 MiB file plays once all 5 MiB are in.
                    buffered >= targetBytes(file) -> play(file, stats)
                    now - startedAt >= config.startTimeoutMs -> fail(TorrentErrorKind.TIMEOUT,
                        if (peers == 0) "No peers are sharing this torrent." else "This torrent is too slow to start.")
                    else -> set(current.copy(bufferedBytes = buffered, stats = stats))
                }
            }
            is TorrentStreamState.Playing -> {
                val file = entry ?: return
                val stats = stats(file, peers, session?.downloaded ?: 0L, now)
                // stats runs first and advances lastProgressAt whenever bytes arrive or enough is
                // buffered ahead.
                if (now - lastProgressAt >= config.stallTimeoutMs) {
                    fail(TorrentErrorKind.STALLED, "This torrent stopped downloading.")
                } else {
                    set(current.copy(stats = stats))
                }
            }
            else -> Unit
        }
    }

    private fun stats(file: TorrentFileEntry, peers: Int, downloaded: Long, now: Long): TorrentStats {
        // Bytes per second since the last tick: 1,000,000 bytes over 500 ms gives 2,000,000. A
        // downloaded count that drops is taken as zero.
        val rate = if (now > lastTickAt) (downloaded - lastDownloaded).coerceAtLeast(0) * 1000 / (now - lastTickAt) else 0
        val ahead = contiguousFrom(playhead)
        // A stall is data coming in while the player is short of it: with a start buffer's worth
        // ahead of the playhead (or the rest of the file) nothing is waiting.
        if (downloaded > lastDownloaded || ahead >= minOf(config.effectiveStartBytes, file.size - playhead)) lastProgressAt = now
        lastDownloaded = downloaded
        lastTickAt = now
        return TorrentStats(
            peers = peers,
            seeds = peerBitfields.values.count { it.piecesTotal > 0 && it.piecesComplete == it.piecesTotal },
            downloadBytesPerSecond = rate,
            bufferedAheadBytes = ahead,
            stalled = now - lastProgressAt >= STALL_NOTE_MS,
        )
    }

    private fun play(file: TorrentFileEntry, stats: TorrentStats) {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores: "Ep 1
        // (HD).mkv" gives "Ep_1__HD_.mkv".
        val safeName = file.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val http = TorrentHttpServer("$LOCAL_TORRENT_PATH$infoHash/$safeName", file.size, mimeTypeOf(file.name), ::read)
        server = http
        // Restarts the stall clock, so time spent buffering isn't counted against playing.
        lastProgressAt = now()
        // If the stream failed or closed in the meantime, the new server is closed at once.
        if (!set(TorrentStreamState.Playing(http.url, file.name, file.size, stats))) http.close()
    }

    /** Blocks until the piece holding [position] is in, then reads up to its end. */
    private fun read(position: Long, buffer: ByteArray, length: Int): Int {
        val file = entry ?: throw IOException("no file")
        // Every read recenters the window, so a seek makes the engine fetch from the new position.
        moveWindow(position)
        val piece = pieceOf(position)
        // Polls every 50 ms. A failed or closed stream ends the wait with an IOException, which
        // drops that HTTP connection.
        while (bitfield?.isVerified(piece) != true) {
            if (_state.value.let { it is TorrentStreamState.Failed || it == TorrentStreamState.Closed }) {
                throw IOException("torrent stream ended")
            }
            Thread.sleep(50)
        }
        // Piece end in file coordinates, capped at the file size. With a chunk size of 1,000 and
        // an offset of 2,500, position 0 lies in piece 2, which ends at 3,000 - 2,500 = 500.
        val pieceEnd = minOf((piece + 1L) * torrent!!.chunkSize - file.offset, file.size)
        val n = minOf(length.toLong(), pieceEnd - position).toInt()
        unit!!.readBlockFully(ByteBuffer.wrap(buffer, 0, n), position)
        return n
    }

    private fun moveWindow(position: Long) {
        val file = entry ?: return
        playhead = position
        // The window runs from the playhead's piece to the piece of the last byte within
        // readAheadBytes, clipped to the file's end.
        window.set(pieceOf(position), pieceOf(minOf(position + config.readAheadBytes, file.size) - 1))
    }

    /**
     * Piece indexes count from the start of the torrent's data, so the file's offset is added.
     */
    private fun pieceOf(position: Long): Int = ((entry!!.offset + position) / torrent!!.chunkSize).toInt()

    /** Bytes downloaded without a gap from [position] of the file on. */
    private fun contiguousFrom(position: Long): Long {
        val file = entry ?: return 0
        val pieces = bitfield ?: return 0
        // Nothing is buffered at or past the end of the file.
        if (position >= file.size) return 0
        var piece = pieceOf(position)
        val last = pieceOf(file.size - 1)
        // Stops at the first unverified piece. The result is the distance from position to that
        // piece's start, capped at the file size.
        while (piece <= last && pieces.isVerified(piece)) piece++
        return (minOf(piece * torrent!!.chunkSize - file.offset, file.size) - position).coerceAtLeast(0)
    }

    private fun targetBytes(file: TorrentFileEntry): Long = minOf(config.effectiveStartBytes, file.size)

    private fun fail(kind: TorrentErrorKind, message: String, cause: Throwable? = null) =
        fail(TorrentStreamException(kind, message, cause))

    private fun fail(error: TorrentStreamException) {
        // The engine stop is queued only on the first move into Failed. runCatching covers a
        // worker already shut down by close.
        if (set(TorrentStreamState.Failed(error))) runCatching { worker.execute(::stopEngine) }
    }

    /** Moves to [next] unless the stream already failed or closed; true when it moved. */
    private fun set(next: TorrentStreamState): Boolean {
        var moved = false
        // update may rerun the lambda when another thread changes the state, so moved is
        // recomputed on each try.
        _state.update { current ->
            moved = current !is TorrentStreamState.Failed && current != TorrentStreamState.Closed
            if (moved) next else current
        }
        return moved
    }

    /**
     * The server goes first, so no new connections arrive while the engine stops.
     */
    private fun stopEngine() {
        server?.close()
        server = null
        client?.let { runCatching { it.stop() } }
        client = null
        runtime?.let { runCatching { it.shutdown() } }
        runtime = null
        // Storage is released only after the engine is down. Clearing infoHash keeps a second stop
        // from releasing it twice.
        infoHash?.let(releaseStorage)
        infoHash = null
    }

    private fun now() = System.currentTimeMillis()
}

/**
 * Extensions not listed here get the generic octet-stream type.
 */
private fun mimeTypeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "mp4", "m4v" -> "video/mp4"
    "mkv" -> "video/x-matroska"
    "webm" -> "video/webm"
    "avi" -> "video/x-msvideo"
    "ts", "m2ts" -> "video/mp2t"
    else -> "application/octet-stream"
}

/** Pieces in order inside the read-ahead window, nothing outside it. */
private class WindowSelector : PieceSelector {
    /**
     * Empty until moveWindow first sets it, so no piece is fetched before a file is chosen.
     */
    @Volatile private var range = 0..-1

    fun set(from: Int, to: Int) {
        range = from..to
    }

    override fun getNextPieces(relevantChunks: BitSet, pieceStatistics: PieceStatistics): IntStream {
        val r = range
        if (r.isEmpty()) return IntStream.empty()
        // BitSet.get shifts the slice to start at 0, so the window's first index is added back,
        // giving the wanted pieces in ascending order.
        return relevantChunks.get(r.first, r.last + 1).stream().map { it + r.first }
    }
}
