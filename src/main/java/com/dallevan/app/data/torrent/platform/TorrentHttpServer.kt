/*
 * Serves one file's bytes over HTTP on the loopback interface so a player can stream it, pulling
 * data through the supplied read callback. An accept thread hands each connection to its own
 * daemon thread. That thread parses the request line and headers, checks the path and method,
 * resolves the Range header, and writes a header block and then, for GET only, the body. Every
 * response carries Connection: close and the socket is closed after it. Closing the server socket
 * ends the accept loop.
 */
package com.dallevan.app.data.torrent.platform

import com.dallevan.app.data.torrent.RangeRequest
import com.dallevan.app.data.torrent.parseRangeHeader
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Loopback HTTP server for one file of a torrent: answers GET and HEAD on [path] with Range
 * support, reading through [read] (position, buffer, length) -> bytes read, which blocks until
 * those bytes are downloaded and throws when the stream is gone.
 */
internal class TorrentHttpServer(
    private val path: String,
    private val size: Long,
    private val mimeType: String,
    private val read: (Long, ByteArray, Int) -> Int,
) : Closeable {
    /**
     * Port 0 lets the system pick a free port. The socket is bound to the loopback address, so
     * only clients on the device can reach it.
     */
    private val socket = ServerSocket(0, 16, InetAddress.getLoopbackAddress())

    /**
     * The path must match exactly what serve compares against, so the URL is built from the same
     * value.
     */
    val url: String = "http://${socket.inetAddress.hostAddress}:${socket.localPort}$path"

    init {
        thread(isDaemon = true, name = "torrent-http") {
            while (!socket.isClosed) {
                // Once close() shuts the socket, accept throws; runCatching turns that into null,
                // which breaks the loop.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "torrent-http-conn") {
                    // Errors in serve are swallowed, such as the IOException body throws when read
                    // stops. use closes the client socket either way.
                    client.use { runCatching { serve(it) } }
                }
            }
        }
    }

    private fun serve(client: Socket) {
        // ISO-8859-1 maps each byte to exactly one char, so any header bytes read without decoding
        // errors.
        val input = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val request = input.readLine()?.split(' ') ?: return
        // Reads lines until the blank line that ends the headers, or until end of stream. Names
        // are lowercased so the "range" lookup ignores case, and a repeated header keeps its last
        // value.
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val out = BufferedOutputStream(client.getOutputStream())
        val method = request.getOrNull(0)
        when {
            // A query string on the request path is ignored when matching.
            request.getOrNull(1)?.substringBefore('?') != path -> head(out, "404 Not Found", 0)
            method != "GET" && method != "HEAD" -> head(out, "405 Method Not Allowed", 0)
            else -> when (val range = parseRangeHeader(headers["range"], size)) {
                RangeRequest.Unsatisfiable -> head(out, "416 Range Not Satisfiable", 0, "Content-Range: bytes */$size")
                RangeRequest.Full -> {
                    head(out, "200 OK", size)
                    // The full body spans bytes 0 to size - 1. For an empty file the loop in body
                    // never runs.
                    if (method == "GET") body(out, 0, size - 1)
                }
                is RangeRequest.Partial -> {
                    // Range ends are inclusive, so bytes 100-199 give a Content-Length of 100.
                    head(out, "206 Partial Content", range.end - range.start + 1,
                        "Content-Range: bytes ${range.start}-${range.end}/$size")
                    if (method == "GET") body(out, range.start, range.end)
                }
            }
        }
        out.flush()
    }

    /**
     * Joins the status line and headers with CRLF, then adds the blank line that ends the header
     * block.
     */
    private fun head(out: OutputStream, status: String, length: Long, vararg extra: String) {
        val lines = listOf("HTTP/1.1 $status", "Content-Type: $mimeType", "Content-Length: $length",
            "Accept-Ranges: bytes", "Connection: close") + extra
        out.write((lines.joinToString("\r\n") + "\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
    }

    private fun body(out: OutputStream, start: Long, end: Long) {
        val buffer = ByteArray(64 * 1024)
        var position = start
        while (position <= end) {
            // Each request is capped by the buffer size and by the bytes left. read may return
            // fewer, stopping at a piece end, so the loop advances by n.
            val n = read(position, buffer, minOf(buffer.size.toLong(), end - position + 1).toInt())
            // A count of zero would never advance the position, so the connection is aborted
            // instead.
            if (n <= 0) throw IOException("read stopped at $position")
            out.write(buffer, 0, n)
            position += n
        }
    }

    override fun close() {
        runCatching { socket.close() }
    }
}
