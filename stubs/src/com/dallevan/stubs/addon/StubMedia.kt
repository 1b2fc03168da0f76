// Stand-in media (not part of the app): the file the stub add-on's streams play, written as bytes
// at run time (nothing drawn or fetched): 12 s of Matroska with silent 8 kHz PCM audio in English
// and French and English subtitles, seekable through its cues. Tests and the start harness play it;
// a torrent seeder can seed it.
package com.dallevan.stubs.addon

import java.nio.ByteBuffer

// EBML: an element with an 8-byte size, unsigned and float values.
private fun el(id: Long, vararg body: ByteArray): ByteArray {
    val n = (71 - java.lang.Long.numberOfLeadingZeros(id)) / 8
    val data = body.fold(ByteArray(0)) { a, b -> a + b }
    return ByteArray(n) { (id shr 8 * (n - 1 - it)).toByte() } + ByteBuffer.allocate(8).putLong(data.size.toLong() or (1L shl 56)).array() + data
}
private fun uint(id: Long, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())
private fun str(id: Long, v: String) = el(id, v.toByteArray())
private fun block(track: Int, ms: Int, data: ByteArray) = byteArrayOf((0x80 or track).toByte(), (ms shr 8).toByte(), ms.toByte(), 0x80.toByte()) + data

/**
 * 12 s of Matroska: silent 8 kHz PCM in English and French, and English subtitles. The ids are
 * Matroska's: Info, Tracks (TrackEntry: number, uid, type, codec, language, Audio), Cues (one
 * point at the cluster), Cluster (SimpleBlocks; BlockGroups of a Block and its BlockDuration).
 */
fun stubMedia(): ByteArray {
    fun audio(n: Long, lang: String) = el(0xAE, uint(0xD7, n), uint(0x73C5, n), uint(0x83, 2), str(0x86, "A_PCM/INT/LIT"), str(0x22B59C, lang),
        el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(8000.0).array()), uint(0x9F, 1), uint(0x6264, 16)))
    val info = el(0x1549A966, uint(0x2AD7B1, 1_000_000), el(0x4489, ByteBuffer.allocate(8).putDouble(12_000.0).array()))
    val tracks = el(0x1654AE6B, audio(1, "eng"), audio(2, "fra"), el(0xAE, uint(0xD7, 3), uint(0x73C5, 3), uint(0x83, 0x11), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, "eng")))
    val blocks = (0 until 12).flatMap { s ->
        listOf(el(0xA3, block(1, s * 1000, ByteArray(16_000))), el(0xA3, block(2, s * 1000, ByteArray(16_000))),
            el(0xA0, el(0xA1, block(3, s * 1000 + 100, "Line $s".toByteArray()).also { it[3] = 0 }), uint(0x9B, 800)))
    }
    val cluster = el(0x1F43B675, uint(0xE7, 0), *blocks.toTypedArray())
    fun cues(at: Long) = el(0x1C53BB6B, el(0xBB, uint(0xB3, 0), el(0xB7, uint(0xF7, 1), uint(0xF1, at))))
    val segment = info + tracks + cues(info.size + tracks.size + cues(0).size.toLong()) + cluster
    return el(0x1A45DFA3, str(0x4282, "matroska")) + el(0x18538067, segment)
}
